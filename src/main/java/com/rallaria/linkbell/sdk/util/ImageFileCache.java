/*
 * Static helpers that copy pictures and recordings to folders. Public targets come from
 * Paths.getPublicDirectory, which is created when missing, and each file written successfully
 * there is passed to Paths.mediaScan. copyFolder copies a directory tree recursively. All copies
 * go through copyFile's buffered loop, and streams are closed through closeQuietly. I/O failures
 * are logged and returned as false.
 */
package com.rallaria.linkbell.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies pictures and recordings into the public folders (see Paths) and between folders.
 */
public class ImageFileCache
{
    /** Saves the picture as a JPEG named fileName in Pictures/<app folder>. */
    public static boolean addPictureToAlbum(Context context, Bitmap bitmap, String fileName)
    {
        File dir = Paths.getPublicDirectory(context, true);
        // exists() is checked first because mkdirs() also returns false for a folder that is
        // already there.
        if (!dir.exists() && !dir.mkdirs())
        {
            Log.e("LinkBell", "Create album directory fail:" + dir);
            return false;
        }
        File file = new File(dir, fileName);
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(file);
            // Only a picture that compressed fully is scanned into the media store.
            boolean success = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            if (success)
            {
                Paths.mediaScan(context, file);
            }
            return success;
        }
        catch (IOException e)
        {
            Log.e("LinkBell", "Add picture to album fail:" + e.getMessage());
            return false;
        }
        finally
        {
            closeQuietly(fos);
        }
    }

    /** Copies every file under fromPath into toPath, keeping sub-folders. */
    public static boolean copyFolder(String fromPath, String toPath)
    {
        File from = new File(fromPath);
        File to = new File(toPath);
        // A missing source or a plain file gives false.
        if (!from.isDirectory())
        {
            return false;
        }
        if (!to.exists() && !to.mkdirs())
        {
            return false;
        }
        // listFiles returns null on an I/O error.
        File[] files = from.listFiles();
        if (files == null)
        {
            return false;
        }
        // Folded with &=, which still runs each copy, so one failed file makes the result false
        // but the remaining files are still copied.
        boolean success = true;
        for (File file : files)
        {
            File target = new File(to, file.getName());
            if (file.isDirectory())
            {
                // The recursive call creates the matching sub-folder under the target.
                success &= copyFolder(file.getPath(), target.getPath());
            }
            else
            {
                success &= copyFile(file, target);
            }
        }
        Log.d("LinkBell", "Copy folder " + fromPath + " to " + toPath + ":" + success);
        return success;
    }

    /**
     * Copies a file of the app's private folders into the public folder: a picture into
     * Pictures/<app folder>, a recording into DCIM/<app folder>/<app name>-record.
     */
    public static boolean copyPrivateToPublicpath(Context context, String path, String name, boolean isImage)
    {
        File dir = Paths.getPublicDirectory(context, isImage);
        if (!dir.exists() && !dir.mkdirs())
        {
            Log.e("LinkBell", "Create public directory fail:" + dir);
            return false;
        }
        File target = new File(dir, name);
        boolean success = copyFile(new File(path), target);
        if (success)
        {
            Paths.mediaScan(context, target);
        }
        return success;
    }

    private static boolean copyFile(File from, File to)
    {
        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = new FileInputStream(from);
            // FileOutputStream truncates, so an existing target is overwritten.
            out = new FileOutputStream(to);
            byte[] buffer = new byte[8192];
            int len;
            // read returns -1 at the end of the file, which ends the loop.
            while ((len = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, len);
            }
            out.flush();
            return true;
        }
        catch (IOException e)
        {
            Log.e("LinkBell", "Copy file fail:" + e.getMessage());
            return false;
        }
        finally
        {
            // Both streams are closed even if opening the second one failed.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable)
    {
        if (closeable != null)
        {
            try
            {
                closeable.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
