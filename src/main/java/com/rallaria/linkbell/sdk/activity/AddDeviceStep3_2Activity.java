/*
 * Once the user enters a name that is not blank, a worker thread subscribes the device for push.
 * The app name, push channel and stored token are all chosen from the device's UID. The result is
 * posted to a handler on the main looper. The handler saves the device row whatever the result,
 * with notification set to 1 only when the subscribe call returned 0. It then opens the screen
 * registered through LinkBellSdk.init with FLAG_ACTIVITY_CLEAR_TOP and finishes. The extras from
 * the previous step are read once in onCreate and written into the row as they are.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.AppConstants;
import com.rallaria.linkbell.sdk.LinkBellSdk;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;

import java.lang.ref.WeakReference;

/**
 * Last add-device step: the user names the device, its notifications are subscribed and its row is
 * saved. Then the add-complete screen opens.
 */
public class AddDeviceStep3_2Activity extends SwipeBackBaseActivity
{
    /**
     * The only message the worker posts: arg1 carries the return value of subscribeMessage and obj
     * carries the token that was used.
     */
    private static final int MSG_ID_SUBSCRIBE_MSG_DONE = 0;
    private Toolbar mToolbar;
    private EditText mEditDevName;
    private Button mBtnSave;
    private ProgressDialog mBusyDialog;
    private DevListDatabaseHelper mDBHelper;
    /**
     * Bound to the main looper, so handleMsg runs on the UI thread although the message is sent
     * from the worker thread.
     */
    private MyHandler mHandler = new MyHandler(this);
    private String mUid;
    private String mUserName;
    private String mPassword;
    private String mLockId;
    /**
     * Passed to subscribeMessage and stored in the row's reserve2 column; it is 0 when the extra
     * is missing.
     */
    private int mNotificationToken;
    private int mDevType;
    private String mPairedDevList;
    /**
     * Set in toSave before the worker starts, so the subscription and the saved row use the same
     * trimmed name.
     */
    private String mDevName;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_step3_2);
        mToolbar = findViewById(R.id.toolbar);
        mEditDevName = findViewById(R.id.et_add_device_step3_dev_name);
        mBtnSave = findViewById(R.id.btn_add_device_step3_save);
        mBusyDialog = new ProgressDialog(this);

        mToolbar.setTitle(R.string.add_device_step3_2_title);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mDBHelper = new DevListDatabaseHelper(this);
        mUid = getIntent().getStringExtra("UID");
        mUserName = getIntent().getStringExtra("USERNAME");
        mPassword = getIntent().getStringExtra("PASSWORD");
        mLockId = getIntent().getStringExtra("LOCK_ID");
        mNotificationToken = getIntent().getIntExtra("NOTIFICATION_TOKEN", 0);
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        // Only a station (type 14) is sent its paired devices, as JSON or "".
        mPairedDevList = getIntent().getStringExtra("PairedDevList");
        Log.d("LinkBell", "Add device step3, uid:" + mUid + ", type:" + mDevType);

        mBtnSave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toSave();
            }
        });
    }

    private void toSave()
    {
        // A name made only of spaces counts as empty.
        if (TextUtils.isEmpty(mEditDevName.getText().toString().trim()))
        {
            ActivtyUtil.openToast(this, getString(R.string.add_device_step3_dev_name_empty));
            return;
        }
        mDevName = mEditDevName.getText().toString().trim();

        mBusyDialog.setMessage(getString(R.string.add_device_step3_subscribing_notification));
        mBusyDialog.setCanceledOnTouchOutside(false);
        mBusyDialog.setCancelable(false);
        // Not cancelable, so the user cannot close the dialog while the subscription is pending;
        // handleMsg or onDestroy dismisses it.
        mBusyDialog.show();

        // The subscription call blocks, so it runs off the main thread. The row is saved from the
        // handler once the result is known.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Read on the worker thread from the preferences that LinkBellSdk.startService
                // fills; it is "" when no token has been stored.
                String token = getPushToken(mUid);
                // getPushArg and getPushToken both follow the UID prefix; for example "LBCS-1"
                // subscribes on DPS with DPS_TOKEN, and any other prefix uses FCM with
                // FCM_TOKEN_LACS.
                int ret = EasyCamApi.getInstance().subscribeMessage(mUid, AppConstants.getAppName(mUid), AppConstants.getPushArg(mUid), token, mDevName, mNotificationToken);
                Log.d("LinkBell", "Subscribe message, uid:" + mUid + ", ret:" + ret);
                // The token travels in obj, so the row records exactly the token that was
                // subscribed with.
                Message msg = mHandler.obtainMessage(MSG_ID_SUBSCRIBE_MSG_DONE, ret, 0, token);
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * The push token the main screen subscribes with: DPS for UIDs with the prefix "LBCS", FCM
     * for all others.
     */
    private String getPushToken(String uid)
    {
        // Only the text before the first '-' is compared: "LBCS-12" gives "LBCS" and DPS, while
        // "LBCS12" has no dash, so its prefix is "" and it falls to FCM.
        int indexOfDash = uid.indexOf('-');
        String prefixName = "";
        if (indexOfDash != -1)
            prefixName = uid.substring(0, indexOfDash);

        if (prefixName.equals("LBCS"))
        {
            SharedPreferences dpsSpf = getSharedPreferences("DPS_INFO", Context.MODE_PRIVATE);
            return dpsSpf.getString("DPS_TOKEN", "");
        }
        else
        {
            SharedPreferences fcmSpf = getSharedPreferences("FCM_INFO", Context.MODE_PRIVATE);
            return fcmSpf.getString("FCM_TOKEN_LACS", "");
        }
    }

    /**
     * Inserts a new row. isSubscribed sets notification to 1 or 0, and when it is true also stores
     * subscriptionTime as epoch milliseconds in text form.
     */
    private void saveDevice(boolean isSubscribed, String msgToken)
    {
        ContentValues values = new ContentValues();
        values.put("devType", mDevType);
        values.put("devName", mDevName);
        values.put("uid", mUid);
        values.put("userName", mUserName);
        values.put("password", mPassword);
        values.put("notification", isSubscribed ? 1 : 0);
        values.put("lockId", mLockId);
        values.put("reserve2", mNotificationToken);
        values.put("msgToken", msgToken);
        // The firmware version, product and model name are stored by the live view once it has
        // read them from the device.
        values.put("reserve3", 0);
        values.put("productName", "");
        values.put("modelName", "");
        // Only a station row gets pairedDevList; for other types the column is left out of the
        // insert.
        if (mDevType == 14)
        {
            values.put("pairedDevList", mPairedDevList);
        }
        if (isSubscribed)
        {
            values.put("subscriptionTime", String.valueOf(System.currentTimeMillis()));
        }
        // The returned row id is only logged; handleMsg carries on to the add-complete screen
        // without checking it.
        long rowId = mDBHelper.insert(values);
        Log.d("LinkBell", "Device saved, uid:" + mUid + ", row:" + rowId);
    }

    public void handleMsg(Message msg)
    {
        if (msg.what == MSG_ID_SUBSCRIBE_MSG_DONE)
        {
            if (mBusyDialog.isShowing())
                mBusyDialog.dismiss();
            // Any non-zero return counts as a failed subscription; the device is still saved, with
            // notifications off.
            boolean isSubscribed = (msg.arg1 == 0);
            saveDevice(isSubscribed, (String) msg.obj);
            if (!isSubscribed)
            {
                ActivtyUtil.openToast(this, getString(R.string.add_device_step3_2_subscribe_failed));
            }

            if (mDevType == 11)
            {
                // Set before the list screen is brought to the front, so it can show the panel
                // guide for the A6 solar camera just added.
                AppConstants.isA6SolarPanelFirstSetup = true;
            }

            Class<?> devAddCompleteActivity = LinkBellSdk.getInstance().getDevAddCompleteActivityCls();
            Intent intent = new Intent(AddDeviceStep3_2Activity.this, devAddCompleteActivity);
            // With CLEAR_TOP, the screens above an existing instance of the target in this task
            // are closed and that instance comes to the front.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            // The main screen registers its receiver in onCreate and removes it only in
            // onDestroy, so the main screen in the back stack, which the start above brings to
            // the front, receives this and shows the solar panel guide.
            if (mDevType == 11)
            {
                Intent solarIntent = new Intent("action.show_solar_panel_installation");
                solarIntent.setPackage(getPackageName());
                sendBroadcast(solarIntent);
            }
            // Finishing here also removes this step when the add-complete screen was not already
            // in the back stack.
            finish();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Removes a result that is still queued when the screen is destroyed, so it is not handled
        // afterwards.
        mHandler.removeMessages(MSG_ID_SUBSCRIBE_MSG_DONE);
        if (mBusyDialog.isShowing())
            mBusyDialog.dismiss();
        if (mDBHelper != null)
        {
            mDBHelper.close();
        }
    }

    /**
     * Holds the activity weakly so a queued message does not keep a destroyed screen alive.
     */
    private static class MyHandler extends Handler
    {
        private WeakReference<AddDeviceStep3_2Activity> reference;

        public MyHandler(AddDeviceStep3_2Activity activity)
        {
            super(Looper.getMainLooper());
            reference = new WeakReference<AddDeviceStep3_2Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Null once the activity has been garbage-collected; the message is then dropped and
            // no row is saved.
            AddDeviceStep3_2Activity activity = reference.get();
            if (activity != null)
            {
                activity.handleMsg(msg);
            }
        }
    }
}
