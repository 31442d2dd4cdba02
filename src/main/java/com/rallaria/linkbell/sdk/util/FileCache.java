package com.rallaria.linkbell.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Pictures kept by key in the app's picture cache (Paths cache type 1): device thumbnails
 * ("Thumbnail_<uid>_large") and video covers (keyed by the video's path).
 */
public class FileCache
{
    private File mCacheDir;

    public FileCache(Context context)
    {
        mCacheDir = new File(Paths.getCacheDirectory(context, Paths.CACHE_TYPE_IMAGE));
        if (!mCacheDir.exists())
        {
            mCacheDir.mkdirs();
        }
    }

    /** The file a key is kept in. */
    public String getCacheFilePath(String key)
    {
        return new File(mCacheDir, key.replaceAll("[^A-Za-z0-9._-]", "_") + ".jpg").getPath();
    }

    /**
     * Saves the picture under key as JPEG. With overwrite false an existing picture is kept.
     * Returns whether the picture is in the cache.
     */
    public boolean saveBitmap(Bitmap bitmap, String key, boolean overwrite)
    {
        if (bitmap == null)
        {
            return false;
        }
        File file = new File(getCacheFilePath(key));
        if (file.exists() && !overwrite)
        {
            return true;
        }
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(file);
            boolean success = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            Log.d("LinkBell", "Save bitmap " + key + ":" + success);
            return success;
        }
        catch (IOException e)
        {
            Log.e("LinkBell", "Save bitmap fail:" + e.getMessage());
            return false;
        }
        finally
        {
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /** The picture kept under key, or null. */
    public Bitmap getBitmap(String key)
    {
        File file = new File(getCacheFilePath(key));
        if (!file.exists())
        {
            return null;
        }
        return BitmapFactory.decodeFile(file.getPath());
    }
}
