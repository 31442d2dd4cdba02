package com.rallaria.linkbell.sdk.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

/**
 * The saved devices, one row per uid. query() and loadAllName() return the columns in this order:
 * 0 _id, 1 devType, 2 devName, 3 uid, 4 userName, 5 password, 6 notification, 7 lockId,
 * 8 reserve2 (notification token), 9 msgToken, 10 reserve3 (firmware version code),
 * 11 productName, 12 modelName, 13 pairedDevList, 14 subscriptionTime.
 * update() changes only the columns given.
 */
public class DevListDatabaseHelper extends SQLiteOpenHelper
{
    private static final String DB_NAME = "devlist.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_NAME = "devlist";

    private static final String[] COLUMNS = {
            "_id", "devType", "devName", "uid", "userName", "password", "notification", "lockId",
            "reserve2", "msgToken", "reserve3", "productName", "modelName", "pairedDevList",
            "subscriptionTime"
    };

    public DevListDatabaseHelper(Context context)
    {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "devType INTEGER DEFAULT 0, "
                + "devName TEXT, "
                + "uid TEXT, "
                + "userName TEXT, "
                + "password TEXT, "
                + "notification INTEGER DEFAULT 0, "
                + "lockId TEXT, "
                + "reserve2 INTEGER DEFAULT 0, "
                + "msgToken TEXT, "
                + "reserve3 INTEGER DEFAULT 0, "
                + "productName TEXT, "
                + "modelName TEXT, "
                + "pairedDevList TEXT, "
                + "subscriptionTime TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    /** Adds a device row; returns its row id, or -1 on failure. */
    public long insert(ContentValues values)
    {
        long rowId = getWritableDatabase().insert(TABLE_NAME, null, values);
        Log.d("LinkBell", "Insert device, row:" + rowId);
        return rowId;
    }

    /** The row of uid (empty cursor when there is none). */
    public Cursor query(String uid)
    {
        return getReadableDatabase().query(TABLE_NAME, COLUMNS, "uid = ?", new String[]{uid},
                null, null, null);
    }

    /** All rows in the order they were added. */
    public Cursor loadAllName()
    {
        return getReadableDatabase().query(TABLE_NAME, COLUMNS, null, null, null, null, "_id");
    }

    /** Writes only the columns in values into the row of uid; returns the rows changed. */
    public int update(ContentValues values, String uid)
    {
        return getWritableDatabase().update(TABLE_NAME, values, "uid = ?", new String[]{uid});
    }

    /** Removes the row of uid and the device's saved thumbnail; returns the rows removed. */
    public int delete(Context context, String uid)
    {
        int rows = getWritableDatabase().delete(TABLE_NAME, "uid = ?", new String[]{uid});
        File thumbnail = new File(new FileCache(context).getCacheFilePath("Thumbnail_" + uid + "_large"));
        if (thumbnail.exists())
        {
            thumbnail.delete();
        }
        Log.d("LinkBell", "Delete device " + uid + ", rows:" + rows);
        return rows;
    }
}
