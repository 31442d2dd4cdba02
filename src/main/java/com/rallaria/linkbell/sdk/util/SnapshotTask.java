package com.rallaria.linkbell.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves a snapshot of the live view as a JPEG picture named uid_yyyyMMdd_HHmmss.jpg in the
 * recording directory (Paths.getRecordingDirectory), where the media list finds the recordings
 * too, and tells the media scanner. The result handed to onPostExecute: 0 OK,
 * SNAPSHOT_ERR_NO_PICTURE when there is no picture yet, SNAPSHOT_ERR_NO_DIRECTORY when there is
 * no folder to write to, SNAPSHOT_ERR_WRITE when the file cannot be written.
 */
public abstract class SnapshotTask extends AsyncTask<Void, Void, Integer>
{
    public static final int SNAPSHOT_OK = 0;
    public static final int SNAPSHOT_ERR_NO_PICTURE = -1;
    public static final int SNAPSHOT_ERR_NO_DIRECTORY = -2;
    public static final int SNAPSHOT_ERR_WRITE = -3;

    private Context mContext;
    private String mUid;
    private Bitmap mSnapshot;

    public SnapshotTask(Context context, String uid, Bitmap snapshot)
    {
        mContext = context.getApplicationContext();
        mUid = uid;
        mSnapshot = snapshot;
    }

    @Override
    protected Integer doInBackground(Void... params)
    {
        if (mSnapshot == null)
        {
            Log.d("LinkBell", "Snapshot: no picture");
            return SNAPSHOT_ERR_NO_PICTURE;
        }

        File dir = Paths.getRecordingDirectory(mContext, Paths.getAppName(mContext));
        if (dir == null)
        {
            Log.d("LinkBell", "Snapshot: no directory");
            return SNAPSHOT_ERR_NO_DIRECTORY;
        }

        File file = new File(dir, Paths.getFormattedName(mUid, "jpg", System.currentTimeMillis()));
        FileOutputStream out = null;
        try
        {
            out = new FileOutputStream(file);
            if (!mSnapshot.compress(Bitmap.CompressFormat.JPEG, 100, out))
            {
                Log.d("LinkBell", "Snapshot: compress fail");
                file.delete();
                return SNAPSHOT_ERR_WRITE;
            }
            out.flush();
        }
        catch (IOException e)
        {
            Log.d("LinkBell", "Snapshot: write fail " + e);
            file.delete();
            return SNAPSHOT_ERR_WRITE;
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        Log.d("LinkBell", "Snapshot saved: " + file.getAbsolutePath());
        Paths.mediaScan(mContext, file);
        return SNAPSHOT_OK;
    }
}
