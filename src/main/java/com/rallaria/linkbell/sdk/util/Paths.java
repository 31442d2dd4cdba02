package com.rallaria.linkbell.sdk.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Where the app keeps its files.
 * - Cache type 1: the app's private picture cache, <cache dir>/images (thumbnails, shared QR
 *   codes; the FileProvider shares it through a cache-path).
 * - Cache type 5: the shared cache folder of older versions, <external storage>/<app folder>/cache;
 *   its pictures are copied once into type 1.
 * - Recordings: from Android Q on, the app's external files DCIM/<app name>-record (copied to the
 *   public folder when a recording ends); before Q, DCIM/<app folder>/<app name>-record directly.
 * - Public folders: recordings DCIM/<app folder>/<app name>-record, pictures Pictures/<app folder>.
 */
public class Paths
{
    public static final int CACHE_TYPE_IMAGE = 1;
    public static final int CACHE_TYPE_OLD_IMAGE = 5;

    public static String getCacheDirectory(Context context, int type)
    {
        if (type == CACHE_TYPE_OLD_IMAGE)
        {
            return Environment.getExternalStorageDirectory().getPath() + "/" + getAppFolder(context) + "/cache";
        }
        return new File(context.getCacheDir(), "images").getPath();
    }

    /** The app's name as shown to the user. */
    public static String getAppName(Context context)
    {
        return context.getString(R.string.app_name);
    }

    /** The app's folder in the public DCIM and Pictures folders. */
    public static String getAppFolder(Context context)
    {
        return LinkBellSdkConfig.PRODUCT_NAME;
    }

    /** The folder new recordings are written to, created if needed; null when there is none. */
    public static File getRecordingDirectory(Context context, String appName)
    {
        File dir;
        if (SdkVersionUtils.checkedAndroid_Q())
        {
            File base = context.getExternalFilesDir(Environment.DIRECTORY_DCIM);
            if (base == null)
            {
                return null;
            }
            dir = new File(base, appName + "-record");
        }
        else
        {
            dir = getPublicDirectory(context, false);
        }
        if (!dir.exists() && !dir.mkdirs())
        {
            Log.e("LinkBell", "Create record directory fail:" + dir);
            return null;
        }
        return dir;
    }

    /** uid_yyyyMMdd_HHmmss.ext */
    public static String getFormattedName(String uid, String ext, long millis)
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        return uid + "_" + format.format(new Date(millis)) + "." + ext;
    }

    /** Tells the media scanner about a new file so galleries show it. */
    public static void mediaScan(Context context, File file)
    {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    /** Pictures/<app folder> for pictures, DCIM/<app folder>/<app name>-record for recordings. */
    static File getPublicDirectory(Context context, boolean isImage)
    {
        if (isImage)
        {
            return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    getAppFolder(context));
        }
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                getAppFolder(context) + "/" + getAppName(context) + "-record");
    }
}
