package com.rallaria.linkbell.sdk.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;

/**
 * Hosts the live view. The fragment is built from the extras of the device list (FROM, DEV_NAME,
 * UID, USERNAME, PASSWORD, LOCK_ID) or of a station's grid (FROM, DEV_NAME, UID of the station,
 * MAC, SN, DEV_TYPE, PASSWORD) together with the device's row: the type when no DEV_TYPE is
 * sent, the msg token, and for a device outside a station the product and the model name.
 */
public class RingActivity extends AppCompatActivity implements VideoFragmentLiteOS.OnFragmentInteractionListener {

    private VideoFragmentLiteOS mVideoFragment;
    private String mUid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ring);

        Intent intent = getIntent();
        mUid = intent.getStringExtra("UID");
        String devName = intent.getStringExtra("DEV_NAME");
        String userName = intent.getStringExtra("USERNAME");
        String password = intent.getStringExtra("PASSWORD");
        String lockId = intent.getStringExtra("LOCK_ID");
        String stationMac = intent.getStringExtra("MAC");
        String stationSn = intent.getStringExtra("SN");
        // Only the station grid sends DEV_TYPE (768..772); the list's devices take it from the row.
        int devType = intent.getIntExtra("DEV_TYPE", -1);
        String msgToken = "";
        String productName = "";
        String modelName = "";

        DevListDatabaseHelper helper = new DevListDatabaseHelper(this);
        Cursor cursor = null;
        try {
            cursor = helper.query(mUid);
            cursor.moveToFirst();
            msgToken = cursor.getString(9);
            if (devType < 0) {
                devType = cursor.getInt(1);
                // a station's row holds the station's firmware data, not its device's
                productName = cursor.getString(11);
                modelName = cursor.getString(12);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            cursor.close();
        }
        helper.close();
        Log.d("LinkBell", "RingActivity from:" + intent.getStringExtra("FROM") + ",uid:" + mUid + ",devType:" + devType);

        if (savedInstanceState == null) {
            mVideoFragment = VideoFragmentLiteOS.newInstance(devName, mUid, userName, password, lockId, devType,
                    msgToken, productName, modelName, stationMac, stationSn);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.layout_ring_fragment_container, mVideoFragment)
                    .commit();
        } else {
            mVideoFragment = (VideoFragmentLiteOS) getSupportFragmentManager().findFragmentById(R.id.layout_ring_fragment_container);
        }
    }

    @Override
    public void onVideoFragmentInteraction(int command, Object data) {
        if (command == VideoFragmentLiteOS.COMMAND_ID_SAVE_FW_VER && data instanceof ECDevInfoParam) {
            ECDevInfoParam param = (ECDevInfoParam) data;
            Log.d("LinkBell", "Save fw version:" + param.getFWVerCode() + ",model:" + param.getModelName());
            // The list's firmware check reads these three columns.
            ContentValues values = new ContentValues();
            values.put("reserve3", param.getFWVerCode());
            values.put("productName", param.getProductName());
            values.put("modelName", param.getModelName());
            DevListDatabaseHelper helper = new DevListDatabaseHelper(this);
            helper.update(values, mUid);
            helper.close();
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment leaves full screen first, else it logs out and finishes this screen.
        if (mVideoFragment != null) {
            mVideoFragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
