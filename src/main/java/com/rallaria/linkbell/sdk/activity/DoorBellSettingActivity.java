/*
 * Shows a device's UID, its large cached thumbnail and its name, plus a new-firmware hint for
 * devices that are not a station's, and opens the rename, motion detection and share screens. For
 * a station's device, onCreate starts a StationPeerConnector with the password read from the
 * device's row. The connector's callbacks either set mStationConnected or call onConnectFail, and
 * the rename row opens DevNameSettingActivity only after a connection succeeds. The name is read
 * again from the database in every onResume. onDestroy logs out of any handle still held, on a
 * worker thread, and closes the database helper.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rallaria.easycamsdk.ESDevListParam;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.FileCache;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * The device's settings: rows that open the rename, motion detection and share screens. For a
 * station's device (768..772) it holds a connection to the station while it is open, so the rename
 * command has its handle ("Handle").
 */
public class DoorBellSettingActivity extends SwipeBackBaseActivity {

    private Toolbar mToolbar;
    private ImageView mImgDevice;
    private TextView mTextUid;
    private TextView mTextNewFW;
    private RelativeLayout mLayoutName;
    private TextView mTextName;
    private RelativeLayout mLayoutPIR;
    private View mPIRDivider;
    private RelativeLayout mLayoutShare;

    private String mUid;
    private String mDevName;
    private int mDevType;
    /**
     * Stays empty unless a station's device was opened with a macDev extra; the name lookup and
     * the rename and motion screens all use it.
     */
    private String mDevMac = "";
    /**
     * Used in place of the UID as the thumbnail key for a station's device.
     */
    private String mDevSn;
    private DevListDatabaseHelper mDBHelper;
    private StationPeerConnector mStationPeerConnector;
    /**
     * The station handle; -1 while none is held.
     */
    private int mHandle = -1;
    /**
     * Set only by a successful connect result for the current handle, and cleared by
     * terminateConnection.
     */
    private boolean mStationConnected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doorbell_setting);
        mToolbar = findViewById(R.id.toolbar);
        mImgDevice = findViewById(R.id.iv_doorbell_setting_img);
        mTextUid = findViewById(R.id.tv_doorbell_setting_uid);
        mTextNewFW = findViewById(R.id.tv_doorbell_setting_new_fw);
        mLayoutName = findViewById(R.id.layout_doorbell_setting_name);
        mTextName = findViewById(R.id.tv_doorbell_setting_name);
        mLayoutPIR = findViewById(R.id.layout_doorbell_setting_pir);
        mPIRDivider = findViewById(R.id.doorbell_setting_pir_divider);
        mLayoutShare = findViewById(R.id.layout_doorbell_setting_share);

        mToolbar.setTitle(R.string.label_settings);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mDBHelper = new DevListDatabaseHelper(this);
        mUid = getIntent().getStringExtra("UID");
        mDevName = getIntent().getStringExtra("DEV_NAME");
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        mDevSn = getIntent().getStringExtra("DEV_SN");
        // Devices that are not a station's keep the empty MAC even when macDev is passed.
        if (isStationDevice() && getIntent().getStringExtra("macDev") != null) {
            mDevMac = getIntent().getStringExtra("macDev");
        }

        mTextUid.setText("UID: " + mUid);
        // For the list's devices NEW_FW is the firmware check status, 1 meaning a newer firmware.
        if (!isStationDevice() && getIntent().getIntExtra("NEW_FW", -2) == 1) {
            mTextNewFW.setVisibility(View.VISIBLE);
        }
        // A station has no motion sensor of its own.
        if (mDevType == 14) {
            mLayoutPIR.setVisibility(View.GONE);
            mPIRDivider.setVisibility(View.GONE);
        }

        // For example UID "ABC" gives the key "Thumbnail_ABC_large", and a station's device with
        // SN "S1" gives "Thumbnail_S1_large"; when nothing is cached, the default image is shown.
        String thumbnailKey = "Thumbnail_" + (isStationDevice() ? mDevSn : mUid) + "_large";
        Bitmap thumbnail = new FileCache(this).getBitmap(thumbnailKey);
        if (thumbnail != null) {
            mImgDevice.setImageBitmap(thumbnail);
        } else {
            mImgDevice.setImageResource(R.drawable.default_thumbnail);
        }

        mLayoutName.setOnClickListener(mOnClickListener);
        mLayoutPIR.setOnClickListener(mOnClickListener);
        mLayoutShare.setOnClickListener(mOnClickListener);

        if (isStationDevice()) {
            mStationPeerConnector = new StationPeerConnector();
            // The returned handle is stored so onConnectResult can tell this attempt's result from
            // results of older attempts.
            mHandle = mStationPeerConnector.start(mUid, queryPassword());
        }
    }

    /**
     * Station device types run from 768 through 772 inclusive; the station itself (type 14) is not
     * in this range.
     */
    private boolean isStationDevice() {
        return mDevType >= 768 && mDevType <= 772;
    }

    /**
     * Reads column 5 of the row for this UID; when the query throws or the cursor is empty, the
     * exception is caught and null is returned.
     */
    private String queryPassword() {
        String password = null;
        Cursor cursor = null;
        try {
            cursor = mDBHelper.query(mUid);
            cursor.moveToFirst();
            password = cursor.getString(5);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            cursor.close();
        }
        return password;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The rename screen writes the new name into the row (a station's device: into the
        // station's paired list), so the shown name is read back here.
        Cursor cursor = null;
        try {
            cursor = mDBHelper.query(mUid);
            cursor.moveToFirst();
            if (isStationDevice()) {
                Type type = new TypeToken<ArrayList<ESDevListParam.ESDevListInfo>>() {
                }.getType();
                // Column 13 holds the station's paired list as JSON. The entry whose mDevMac
                // equals this device's MAC supplies the name, and if no entry matches, the
                // previous name stays.
                ArrayList<ESDevListParam.ESDevListInfo> list = new Gson().fromJson(cursor.getString(13), type);
                for (ESDevListParam.ESDevListInfo info : list) {
                    if (mDevMac.equals(info.mDevMac)) {
                        mDevName = info.mDevName;
                    }
                }
            } else {
                // Column 2 of the row is taken as the name.
                mDevName = cursor.getString(2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            cursor.close();
        }
        // A failure above leaves mDevName unchanged, which at first is the DEV_NAME extra.
        mTextName.setText(mDevName);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mLayoutName) {
                // A station's device is renamed through the station, so this waits for the connection.
                if (isStationDevice() && !mStationConnected) {
                    // After a failed connection a tap connects again.
                    if (mHandle < 0) {
                        mHandle = mStationPeerConnector.start(mUid, queryPassword());
                    }
                    // While an attempt is still pending, mHandle is 0 or above, so the tap only
                    // shows this toast.
                    ActivtyUtil.openToast(DoorBellSettingActivity.this, getString(R.string.ConnectingDot3));
                    return;
                }
                Intent intent = new Intent(DoorBellSettingActivity.this, DevNameSettingActivity.class);
                intent.putExtra("UID", mUid);
                intent.putExtra("DEV_NAME", mDevName);
                intent.putExtra("DEV_TYPE", mDevType);
                intent.putExtra("DEV_MAC", mDevMac);
                // Devices that are not a station's pass -1 here, because mHandle is set only for a
                // station's device.
                intent.putExtra("Handle", mHandle);
                startActivity(intent);
            } else if (v == mLayoutPIR) {
                Intent intent = new Intent(DoorBellSettingActivity.this, PIRSettingActivity.class);
                intent.putExtra("UID", mUid);
                intent.putExtra("DEV_TYPE", mDevType);
                // The MAC is empty for devices that are not a station's.
                intent.putExtra("DEV_MAC", mDevMac);
                startActivity(intent);
            } else if (v == mLayoutShare) {
                Intent intent = new Intent(DoorBellSettingActivity.this, DeviceShareActivity.class);
                intent.putExtra("UID", mUid);
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs before the helper is closed; the logout thread keeps its own copy of the handle.
        terminateConnection();
        if (mDBHelper != null) {
            mDBHelper.close();
            mDBHelper = null;
        }
    }

    /**
     * Logs out of the station handle on a worker thread; mHandle is -1 afterwards.
     */
    private void terminateConnection() {
        if (mHandle >= 0) {
            // Copied into a final local because mHandle is reset to -1 right after the thread
            // starts.
            final int handle = mHandle;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int ret = EasyCamApi.getInstance().logoutStation(handle);
                    Log.d("LinkBell", "station logout complete, return = " + ret + ", handle = " + handle);
                }
            }).start();
        }
        // Reset even when no handle was held; connect results that arrive later no longer match
        // mHandle and are ignored.
        mHandle = -1;
        mStationConnected = false;
    }

    /**
     * Releases the handle first, so the next tap on the name row starts a new connection. For
     * example -6 shows the Timeout text, and any code other than -1, -2 or -6 shows
     * Unknown_Reason.
     */
    private void onConnectFail(int errorCode) {
        terminateConnection();
        String connectFailReason = getString(R.string.Unknown_Reason);
        if (errorCode == -1) {
            connectFailReason = getString(R.string.Camera_Offline);
        } else if (errorCode == -2) {
            connectFailReason = getString(R.string.Unauthorized);
        } else if (errorCode == -6) {
            connectFailReason = getString(R.string.Timeout);
        }
        ActivtyUtil.openToast(this, getString(R.string.Connect_Fail) + " (" + errorCode + ") " + connectFailReason);
    }

    private class StationPeerConnector extends ESPeerConnector {
        static final int CONNECT_TIMEOUT = 30000;

        /**
         * Connects to the station itself (no device MAC): the rename is the station's command.
         */
        public int start(String uid, String passwd) {
            Log.d("LinkBell", "Start station connect to peer:" + uid);
            // The empty string is passed where start takes a device MAC, and CONNECT_TIMEOUT is
            // passed as the timeout.
            return super.start(7, uid, "", passwd, CONNECT_TIMEOUT, 0, 0);
        }

        @Override
        protected void onPreparedConnection(int localHandle, String uid) {

        }

        @Override
        protected void onConnectResult(int localHandle, String uid, int notificationToken, int isCharging, int battery, int errorCode) {
            // Drops results from an attempt that has been replaced or torn down, and every result
            // after the screen has started finishing.
            if (isFinishing() || mHandle != localHandle) {
                Log.d("LinkBell", "Ignore old connect result");
                return;
            }
            Log.d("LinkBell", "station connect result:" + errorCode);
            if (errorCode == 0) {
                mStationConnected = true;
            } else {
                onConnectFail(errorCode);
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            // A cancel is reported as -6 when it timed out and -1 otherwise, so the toast reads
            // Timeout or Camera_Offline.
            if (!isFinishing()) {
                onConnectFail(timeout ? -6 : -1);
            }
        }
    }
}
