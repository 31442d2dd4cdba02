/*
 * Lets the user rename a device and saves the name in one of two ways, chosen by the device type
 * passed in the intent. For types 768 to 772 it sends a rename command through ECCommander with
 * the intent's handle. Once that command succeeds, it rewrites the matching entry in the JSON list
 * stored in the database row for the intent's uid. For every other type it writes the new name
 * into that row directly; when the row's notification flag is 1, it first re-subscribes on a
 * worker thread, which then posts to MyHandler to close the screen. mDBHelper, mConnectDialog and
 * mParam are created in onCreate and shared by the click listener, the command callbacks and that
 * thread; onDestroy closes the helper.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ESDevListParam;
import com.rallaria.easycamsdk.ESSetPairedDevNameCommand;
import com.rallaria.easycamsdk.ESsetPairedDevNameParam;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.AppConstants;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.StringUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Expects the intent extras UID, DEV_MAC, DEV_TYPE (default 0), DEV_NAME and Handle (default 0).
 * The device type decides, both when loading and when saving, which of the two paths is used.
 */
public class DevNameSettingActivity extends SwipeBackBaseActivity {
    /**
     * The only message code handled; the subscription thread posts it after updating the database.
     */
    private static final int MSG_ID_SUBSCRIBE_MESSAGE_FINISH = 0;
    private Toolbar mToolbar;
    private EditText mEditDevName;
    private TextView mSaveButton;
    private DevListDatabaseHelper mDBHelper;
    private String mUid;
    private ProgressDialog mConnectDialog;
    /**
     * Replaced in onCreate by the DEV_NAME extra, so it is null when that extra is absent. The
     * save checks compare the trimmed input against it, and a null here counts as a changed name.
     */
    private String mDevName = "";
    private String mDevMac;
    private int mDevType;
    private ImageView mImageTextDelete;
    /**
     * Starts empty; onCommandSuccess replaces it with the list parsed from the row's paired-device
     * JSON.
     */
    private List<ESDevListParam.ESDevListInfo> mStationList = new ArrayList<>();
    /**
     * Built along with the activity, so handleMessage runs on the thread that constructed the
     * activity; this lets the worker thread's finish request reach that thread.
     */
    private MyHandler myHandler = new MyHandler(this);
    /**
     * Handle passed to StationSetPairedDevNameCommand; 0 when the extra is missing.
     */
    private int mHandle;

    /**
     * Holds the activity only weakly, so a queued message does not keep a closed activity alive;
     * if the activity has been collected, the message is dropped.
     */
    private static class MyHandler extends Handler {
        private WeakReference<DevNameSettingActivity> reference;

        private MyHandler(DevNameSettingActivity activity) {
            this.reference = new WeakReference<DevNameSettingActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DevNameSettingActivity activity = reference.get();

            if (null != activity) {
                activity.handleMsg(msg);
            }
        }
    }

    /**
     * Closes the progress dialog first so it is not left showing while the activity finishes.
     */
    private void handleMsg(Message msg) {
        if (msg.what == MSG_ID_SUBSCRIBE_MESSAGE_FINISH) {
            if (null != mConnectDialog && mConnectDialog.isShowing()) {
                mConnectDialog.dismiss();
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_name_setting);
        mToolbar = findViewById(R.id.toolbar);
        mEditDevName = findViewById(R.id.et_devname);
        mSaveButton = findViewById(R.id.btn_save);
        mImageTextDelete = findViewById(R.id.ima_activity_dev_name_ediText_delete);
        // One dialog instance serves both save paths; its message and cancel settings are set just
        // before each show.
        mConnectDialog = new ProgressDialog(this);
        mToolbar.setTitle(R.string.doorbell_setting_dev_info_name);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // In right-to-left locales the field's text is aligned to its end.
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
            mEditDevName.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        }
        mSaveButton.setOnClickListener(mOnClickListener);
        mDBHelper = new DevListDatabaseHelper(this);
        // Param object reused for every rename command sent from this screen.
        mParam = new ESsetPairedDevNameParam();
        mUid = getIntent().getStringExtra("UID");
        mDevMac = getIntent().getStringExtra("DEV_MAC");
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        mDevName = getIntent().getStringExtra("DEV_NAME");
        mHandle = getIntent().getIntExtra("Handle", 0);
        // Icon visibility here follows the intent's name, not the text loaded below, because the
        // watcher is added only after that text is set.
        if (mDevName == null || mDevName.length() == 0) {
            mImageTextDelete.setVisibility(View.GONE);
        }
        if (mUid != null) {
            Cursor cursor = null;
            try {
                // Column 2 of the row holds the stored name. If no row matches, moveToFirst leaves
                // the cursor unpositioned and getString throws; the catch then leaves the field
                // empty.
                cursor = mDBHelper.query(mUid);
                cursor.moveToFirst();
                String dbdevName = cursor.getString(2);
                // Types 768 to 772 show the name passed in the intent and ignore the stored one;
                // other types show the stored name.
                if (mDevType >= 768 && mDevType <= 772) {
                    if (!TextUtils.isEmpty(mDevName)) {
                        mEditDevName.setText(mDevName);
                    }
                } else {
                    mEditDevName.setText(dbdevName);
                }
                // Puts the caret after the last character.
                Selection.setSelection(mEditDevName.getText(), mEditDevName.getText().length());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Closed after the try, so the cursor is released whether or not reading it threw.
            if (cursor != null) {
                cursor.close();
            }
        }
      /*
             * add watcher for EditText to show clear icon to clear input when the input is not empty
             */
        mEditDevName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.length() > 0) {
                    mImageTextDelete.setVisibility(View.VISIBLE);
                } else {
                    mImageTextDelete.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mImageTextDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditDevName.setText("");
                mImageTextDelete.setVisibility(View.GONE);

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared after closing; the subscription thread uses its own captured reference instead
        // of this field.
        if (mDBHelper != null) {
            mDBHelper.close();
            mDBHelper = null;
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (mSaveButton == v) {

                // Validation order is emptiness first, then the trimmed text's length as measured
                // by StringUtil.stringLength against a limit of 32. Either failure shows a toast
                // and keeps the screen open.
                if (TextUtils.isEmpty(mEditDevName.getText())) {
                    Toast.makeText(DevNameSettingActivity.this, getString(R.string.add_device_step3_dev_name_empty),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                if (StringUtil.stringLength(mEditDevName.getText().toString().trim()) > 32) {
                    Toast.makeText(DevNameSettingActivity.this, getString(R.string.dev_name_lenth_error),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // Decides whether the non-paired path closes the screen at its end; the 768 to 772
                // branch never reaches that check.
                boolean finishNow = true;
                // For these types the rename goes out as a command, and the database is updated
                // only in onCommandSuccess.
                if (mDevType >= 768 && mDevType <= 772) {
                    // An unchanged trimmed name closes the screen without sending anything.
                    if (mEditDevName.getText().toString().trim().equals(mDevName)) {
                        Log.e("TAN", "\u57fa\u7ad9\u8bbe\u5907\u540d\u79f0\u4e00\u81f4");
                        finish();
                    } else {
                        // Not cancelable, so the user cannot leave before the command reports
                        // back; both command callbacks dismiss it.
                        mConnectDialog.setMessage(getString(R.string.ConnectingDot3));
                        mConnectDialog.setCancelable(false);
                        mConnectDialog.setCanceledOnTouchOutside(false);
                        if (!mConnectDialog.isShowing()) {
                            mConnectDialog.show();
                        }
                        Log.e("TAN", "mHandle " + mHandle);
                        // The trimmed name, type and MAC go into the shared param. The success
                        // callback reads the MAC and name back from the param it receives to find
                        // and rename the list entry.
                        mParam.setDevName(mEditDevName.getText().toString().trim());
                        mParam.setDevType(mDevType);
                        mParam.setDevMac(mDevMac);
                        ECCommander.getInstance().send(new StationSetPairedDevNameCommand(mHandle, mParam));
                    }
                } else {
                    if (mUid != null) {
                        // Only a changed name reads and rewrites the row; an unchanged one skips
                        // to the finish check below.
                        if (!mEditDevName.getText().toString().trim().equals(mDevName)) {
                            Cursor cursor = null;
                            try {
                                cursor = mDBHelper.query(mUid);
                                cursor.moveToFirst();
                                // Columns 9 and 8 are read here, on the UI thread, so the worker
                                // thread uses the values from this read.
                                String msgToken
                                        = cursor.getString(9);
                                final int notificationToken
                                        = cursor.getInt(8);
                                // Copies the stored columns at indices 1 to 12 into the update and
                                // replaces only devName, which is stored as typed, without
                                // trimming.
                                final ContentValues contentValue = new ContentValues();
                                contentValue.put("devType", cursor.getInt(1));
                                contentValue.put("devName", mEditDevName.getText().toString());
                                contentValue.put("uid", cursor.getString(3));
                                contentValue.put("userName", cursor.getString(4));
                                contentValue.put("password", cursor.getString(5));
                                contentValue.put("notification", cursor.getInt(6));
                                contentValue.put("lockId", cursor.getString(7));
                                contentValue.put("reserve2", notificationToken);
                                contentValue.put("msgToken", msgToken);
                                contentValue.put("reserve3", cursor.getInt(10));
                                contentValue.put("productName", cursor.getString(11));
                                contentValue.put("modelName", cursor.getString(12));
                                // Column 13 holds the paired-device list JSON and is carried over
                                // only for type 14.
                                if (mDevType == 14) {
                                    contentValue.put("pairedDevList", cursor.getString(13));
                                }

                                // If push notifications are on, re-subscribe with the new device name.
                                if (cursor.getInt(6) == 1) {
                                    // The screen must stay open until the thread is done, so the
                                    // final finish is skipped and MyHandler closes the screen
                                    // instead.
                                    finishNow = false;
                                    mConnectDialog.setMessage(getString(R.string.doorbell_setting_set_param_saving));
                                    mConnectDialog.setCancelable(false);
                                    mConnectDialog.setCanceledOnTouchOutside(false);
                                    if (!mConnectDialog.isShowing()) {
                                        mConnectDialog.show();
                                    }
                                    // Subscribe on a worker thread. It keeps its own helper
                                    // reference, since onDestroy clears the field.
                                    final DevListDatabaseHelper dbHelper = mDBHelper;
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Runs off the UI thread. A result of 0 adds the
                                            // current time in milliseconds as subscriptionTime;
                                            // any other result sets notification to 0 in the
                                            // update. In both cases the row is written and then
                                            // the finish message is posted.
                                            int result = EasyCamApi.getInstance().subscribeMessage(mUid, AppConstants.getAppName(mUid), AppConstants.getPushArg(mUid),
                                                    msgToken, mEditDevName.getText().toString(),notificationToken);
                                            if (result == 0) {
                                                Log.d("LinkBell", "  Subscription failed ");
                                                //Record the subscription time
                                                contentValue.put("subscriptionTime", String.valueOf(System.currentTimeMillis()));
                                            } else {
                                                Log.d("LinkBell", " Subscription success ");
                                                //Close push switch 0 off 1 open
                                                contentValue.put("notification", 0);
                                            }
                                            //Update database after processing subscribemessage
                                            dbHelper.update(contentValue, mUid);
                                            myHandler.sendEmptyMessage(MSG_ID_SUBSCRIBE_MESSAGE_FINISH);
                                        }
                                    }).start();

                                } else {
                                    //Update database
                                    mDBHelper.update(contentValue, mUid);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // the name was not saved: the screen stays open
                                finishNow = false;
                                Toast.makeText(DevNameSettingActivity.this, getString(R.string.doorbell_setting_set_param_fail),
                                        Toast.LENGTH_SHORT).show();
                            }
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                    // finishNow is false when a subscription thread was started or the save
                    // failed. An unchanged name or a missing uid finish immediately.
                    if (finishNow) {
                        finish();
                    }

                }

            }
        }
    };


    /**
     * A non-static inner class, so its callbacks can reach the activity's dialog, database helper
     * and fields.
     */
    class StationSetPairedDevNameCommand extends ESSetPairedDevNameCommand {

        public StationSetPairedDevNameCommand(int handle, ESsetPairedDevNameParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ESSetPairedDevNameCommand command, ESsetPairedDevNameParam param) {
            super.onCommandSuccess(command, param);
            // Dismissed before the isFinishing check, so the dialog closes even if the user
            // already left; a finishing activity skips the database update.
            mConnectDialog.dismiss();
            if (isFinishing()) {
                return;
            }
            // Without a param there is no MAC to match, so the screen stays open.
            if (null == param) {
                return;
            }
            if (mUid != null) {
                Cursor cursor = null;
                try {
                    cursor = mDBHelper.query(mUid);
                    cursor.moveToFirst();
                    // Column 13 is parsed as a JSON array of ESDevListInfo; a parse error is
                    // logged and leaves mStationList as it was.
                    String pairedDevListJson = cursor.getString(13);
                    Gson gson = new Gson();
                    Log.e("TAN", "PairedDevList " + pairedDevListJson);
                    Type type = new TypeToken<ArrayList<ESDevListParam.ESDevListInfo>>() {
                    }.getType();
                    try {
                        mStationList = gson.fromJson(pairedDevListJson, type);
                    } catch (Exception e) {
                        Log.d("LinkBell", "onCreate DoorBellInfoActivity: Gson" + e.getMessage());
                    }
                    if (mStationList.size() != 0) {
                        // Every entry whose MAC equals the param's MAC gets the new name.
                        // Duplicate MACs are all renamed, and no match leaves the list unchanged.
                        for (ESDevListParam.ESDevListInfo item : mStationList) {
                            if (item.mDevMac.equals(param.getDevMac())) {
                                item.mDevName = param.getDevName();
                            }
                        }
                    }
                    // If serialization throws, listString keeps this initial value, and that value
                    // is what gets stored.
                    String listString = "";
                    try {
                        listString = gson.toJson(mStationList);
                    } catch (Exception e) {
                    }
                    Log.e("TAN", "mStationList json " + listString);
                    // Rebuilds the full row from the current columns, keeping the stored devName,
                    // and replaces only pairedDevList.
                    ContentValues contentValue = new ContentValues();
                    contentValue.put("devType", cursor.getInt(1));
                    contentValue.put("devName", cursor.getString(2));
                    contentValue.put("uid", cursor.getString(3));
                    contentValue.put("userName", cursor.getString(4));
                    contentValue.put("password", cursor.getString(5));
                    contentValue.put("notification", cursor.getInt(6));
                    contentValue.put("lockId", cursor.getString(7));
                    contentValue.put("reserve2", cursor.getInt(8));
                    contentValue.put("msgToken", cursor.getString(9));
                    contentValue.put("reserve3", cursor.getInt(10));
                    contentValue.put("productName", cursor.getString(11));
                    contentValue.put("modelName", cursor.getString(12));
                    contentValue.put("pairedDevList", listString);
                    mDBHelper.update(contentValue, mUid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Also reached when reading or updating the row throws, since that catch only logs.
            finish();
        }

        @Override
        protected void onCommandFail(int statusCode) {
            super.onCommandFail(statusCode);
            mConnectDialog.dismiss();
            Log.d("TAN", "\u8bbe\u7f6e\u57fa\u7ad9\u8bbe\u5907\u547d\u4ee4\u5931\u8d25" + statusCode);
        }
    }

    /**
     * Created in onCreate.
     */
    ESsetPairedDevNameParam mParam;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow leaves without saving; the event is still passed to the superclass.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
