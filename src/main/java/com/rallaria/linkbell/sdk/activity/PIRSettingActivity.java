/*
 * Lets the user view and change a doorbell's PIR motion-detection settings over a peer connection
 * to the device. onResume reads the device password from the local database and starts either the
 * station connector (device types 768..772) or the direct connector. A successful connection sends
 * a get command, whose callback fills the widgets. The widget listeners then write every change
 * into the shared mPIRInfoParam, and Save sends that same object back in a set command. The area
 * and schedule screens receive the handle and parameters, keep the connection open across onStop,
 * and hand both back in onActivityResult; otherwise onStop logs out in the background and mHandle
 * returns to -1, meaning no connection.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECGetPIRInfoCommand;
import com.rallaria.easycamsdk.ECPIRInfoParam;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ECSetPIRInfoCommand;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

public class PIRSettingActivity extends SwipeBackBaseActivity {

    private Toolbar mToolbar;
    private RelativeLayout mLayoutEnable;
    private Switch mPIREnableSwitch;
    private Button mBtnSave;
    private RadioGroup mPIRSens;
    private RelativeLayout mBtnAreaSetting;
    private LinearLayout mLayoutPIRSens;
    private LinearLayout mLayoutAllSetting;
    private LinearLayout mLayoutLoiteringDetTime;
    private TextView mTvLoiteringDetTimeExplanation1,mTvLoiteringDetTimeExplanation2;
    private RelativeLayout mBtnScheduleSetting;
    private RelativeLayout mLayoutRecordDuration;
    private Spinner mLoiteringDetTimeSpinner;
    private Spinner mRecordDurationSpinner;

    private String mUid;
    /**
     * Only one of these two connectors is created, chosen by the device type range in onCreate.
     * Every later use checks the same 768..772 range, so the other connector stays null.
     */
    private StationPeerConnector mStationPeerConnector;
    private EasyCamPeerConnector mECPeerConnector;
    private ProgressDialog mConnectDialog;
    private AlertDialog mConnectFailDialog;
    private CustomAlertDialog mCustomAlertDialog;
    /**
     * Single parameter object shared by all listeners, the get and set commands and the child
     * screens. The get callback replaces it, so listeners always read the field rather than
     * keeping a reference.
     */
    private ECPIRInfoParam mPIRInfoParam;
    private DevListDatabaseHelper mDBHelper;
    /**
     * Both the area screen and the schedule screen are started with this code, so onActivityResult
     * handles their results the same way.
     */
    private final int REQUEST_CODE_PIR_AREA_SETTING = 0x1234;
    /**
     * Peer handle from the connector; -1 means no live connection. It is reset to -1 in
     * terminateConnection and compared against callback handles to drop stale results.
     */
    private int mHandle = -1;
    /**
     * Set just before a child screen is launched so onStop does not log out; onResume clears it
     * again.
     */
    private boolean mKeepConnectionWhenStop = false;
    /**
     * FINISH closes the activity once logout completes, while FAIL only logs out.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_FAIL = 2;
    private int mDevType;
    /**
     * Filled only for station devices; the direct connector never reads it.
     */
    private String mDevMac = "";
    private View mDivider1,mDivider2,mDivider3,mDivider3_1,mDivider4,mDivider5,mDivider6,mDivider7,mDivider8,mDivider9,mDivider10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pirsetting);
        mToolbar = findViewById(R.id.toolbar);
        mLayoutEnable = findViewById(R.id.layout_time_setting_enable);
        mPIREnableSwitch = findViewById(R.id.sw_pir_setting_enable);
        mLayoutAllSetting = findViewById(R.id.layout_pir_setting_all_setting);
        mLayoutPIRSens = findViewById(R.id.layout_pir_setting_sesi);
        mLayoutLoiteringDetTime = findViewById(R.id.layout_pir_setting_loitering_det_time);
        mLoiteringDetTimeSpinner = findViewById(R.id.sp_pir_setting_loitering_det_time);
        mTvLoiteringDetTimeExplanation1 = findViewById(R.id.tv_pir_setting_det_time_explanation1);
        mTvLoiteringDetTimeExplanation2 = findViewById(R.id.tv_pir_setting_det_time_explanation2);
        mPIRSens = findViewById(R.id.rg_pir_sensitivity);
        mLayoutRecordDuration = findViewById(R.id.layout_record_duration);
        mRecordDurationSpinner = findViewById(R.id.sp_pir_setting_record_duration);
        mBtnSave = findViewById(R.id.btn_pir_sensitivity_save);
        mBtnAreaSetting = findViewById(R.id.layout_pir_setting_detection_area);
        mBtnScheduleSetting = findViewById(R.id.layout_pir_setting_detection_schedule);

        mDivider1 = findViewById(R.id.pir_setting_divider_1);
        mDivider2 = findViewById(R.id.pir_setting_divider_2);
        mDivider3 = findViewById(R.id.pir_setting_divider_3);
        mDivider3_1 = findViewById(R.id.pir_setting_divider_3_1);
        mDivider4 = findViewById(R.id.pir_setting_divider_4);
        mDivider5 = findViewById(R.id.pir_setting_divider_5);
        mDivider6 = findViewById(R.id.pir_setting_divider_6);
        mDivider7 = findViewById(R.id.pir_setting_divider_7);
        mDivider8 = findViewById(R.id.pir_setting_divider_8);
        mDivider9 = findViewById(R.id.pir_setting_divider_9);
        mDivider10 = findViewById(R.id.pir_setting_divider_10);

        // One progress dialog is reused for both "connecting" and "saving"; each use sets its own
        // message and cancel behaviour before showing it.
        mConnectDialog = new ProgressDialog(this);

        mBtnSave.setOnClickListener(mOnClickListener);
        mBtnAreaSetting.setOnClickListener(mOnClickListener);
        mBtnScheduleSetting.setOnClickListener(mOnClickListener);
        mPIREnableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Disabling is not applied here. Enable stays true until the user confirms in the
                // dialog, and cancelling re-checks the switch. A device that reports detection off
                // unchecks the switch without asking.
                if (checked) {
                    mPIRInfoParam.setEnable(true);
                    mLayoutAllSetting.setVisibility(View.VISIBLE);
                } else if (mPIRInfoParam.isEnable()) {
                    showDisableMotionAlertDialog();
                }
            }
        });
        // Checked ids other than the three radio buttons leave the sensitivity unchanged.
        mPIRSens.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int checkedId) {
                if (checkedId == R.id.rb_pir_sensitivity_low) {
                    mPIRInfoParam.setSensitivity(ECPIRInfoParam.PIR_SENS_LOW);
                } else if (checkedId == R.id.rb_pir_sensitivity_middle) {
                    mPIRInfoParam.setSensitivity(ECPIRInfoParam.PIR_SENS_MIDDLE);
                } else if (checkedId == R.id.rb_pir_sensitivity_high) {
                    mPIRInfoParam.setSensitivity(ECPIRInfoParam.PIR_SENS_HIGH);
                }
            }
        });

        // Spinner position i stands for i+1 seconds, for example position 4 → 5s; the time
        // listener and the get callback rely on this order.
        List<String> loiteringDetTimeList = new ArrayList<String>();
        loiteringDetTimeList.add("1s");
        loiteringDetTimeList.add("2s");
        loiteringDetTimeList.add("3s");
        loiteringDetTimeList.add("4s");
        loiteringDetTimeList.add("5s");
        loiteringDetTimeList.add("6s");
        loiteringDetTimeList.add("7s");
        loiteringDetTimeList.add("8s");
        loiteringDetTimeList.add("9s");
        loiteringDetTimeList.add("10s");

        ArrayAdapter<String> loiteringDetTimeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, loiteringDetTimeList);
        mLoiteringDetTimeSpinner.setAdapter(loiteringDetTimeAdapter);
        mLoiteringDetTimeSpinner.setOnItemSelectedListener(new spinner_time_selected_listener());

        // Spinner position i stands for (i+1)*10 seconds, for example position 2 → 30s; the
        // duration listener and the get callback rely on this order.
        List<String> recordDurationList = new ArrayList<String>();
        recordDurationList.add("10s");
        recordDurationList.add("20s");
        recordDurationList.add("30s");
        recordDurationList.add("40s");
        recordDurationList.add("50s");
        recordDurationList.add("60s");

        ArrayAdapter<String> recordDurationAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, recordDurationList);
        mRecordDurationSpinner.setAdapter(recordDurationAdapter);
        mRecordDurationSpinner.setOnItemSelectedListener(new spinner_record_duration_selected_listener());


        mToolbar.setTitle(R.string.doorbell_setting_pir);
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mDBHelper = new DevListDatabaseHelper(this);
        mUid = getIntent().getStringExtra("UID");
        // A missing extra gives type 0, which selects the direct connector and the first layout
        // group in showUIs.
        mDevType = getIntent().getIntExtra("DEV_TYPE",0);
        // device types 768..772 connect through a station
        if(mDevType>=768 && mDevType<=772)
        {
            mDevMac = getIntent().getStringExtra("DEV_MAC");
            mStationPeerConnector = new StationPeerConnector();
        }
        else {
            mECPeerConnector = new EasyCamPeerConnector();
        }
        // Starts empty; the spinner listeners may write defaults into it before the device
        // replies, but the get callback replaces the whole object.
        mPIRInfoParam = new ECPIRInfoParam();
        showUIs();

        // The settings block stays hidden until the get reply reports detection enabled.
        mLayoutAllSetting.setVisibility(View.GONE);
    }

    /**
     * Shows or hides rows by device type: 0, 11, 12 and 770..772 hide sensitivity and show area
     * and schedule; 16 and 17 show sensitivity only; 9 and 10 hide area, schedule and loitering
     * time; 2 and 769 hide area and schedule but show loitering time; every other type, 768
     * included, hides only the area row.
     */
    private void showUIs() {
        if(mDevType==0
        || mDevType==11
        || mDevType==12
        || mDevType==770
        || mDevType==771
        || mDevType==772)
        {
            mLayoutPIRSens.setVisibility(View.GONE);
            mDivider3.setVisibility(View.GONE);
            mDivider4.setVisibility(View.GONE);
            mBtnAreaSetting.setVisibility(View.VISIBLE);
            mBtnScheduleSetting.setVisibility(View.VISIBLE);
        }else if(mDevType==16 || mDevType==17)
        {
            mLayoutPIRSens.setVisibility(View.VISIBLE);
            mDivider3.setVisibility(View.VISIBLE);
            mDivider3.setBackground(getDrawable(R.color.white));
            mDivider3_1.setVisibility(View.GONE);
            mDivider4.setVisibility(View.GONE);
            mBtnAreaSetting.setVisibility(View.GONE);
            mBtnScheduleSetting.setVisibility(View.GONE);
            mLayoutLoiteringDetTime.setVisibility(View.GONE);
            mTvLoiteringDetTimeExplanation1.setVisibility(View.GONE);
            mTvLoiteringDetTimeExplanation2.setVisibility(View.GONE);
        }else if(mDevType == 9
        || mDevType==10)
        {
            mBtnAreaSetting.setVisibility(View.GONE);
            mDivider3_1.setVisibility(View.GONE);
            mDivider9.setVisibility(View.GONE);
            mDivider10.setVisibility(View.GONE);
            mBtnScheduleSetting.setVisibility(View.GONE);
            mLayoutLoiteringDetTime.setVisibility(View.GONE);
            mTvLoiteringDetTimeExplanation1.setVisibility(View.GONE);
            mTvLoiteringDetTimeExplanation2.setVisibility(View.GONE);
        }else if(mDevType == 2
        ||mDevType==769)
        {
            mBtnAreaSetting.setVisibility(View.GONE);
            mDivider9.setVisibility(View.GONE);
            mDivider10.setVisibility(View.GONE);
            mBtnScheduleSetting.setVisibility(View.GONE);
            mDivider7.setVisibility(View.GONE);
            mDivider8.setVisibility(View.GONE);
            mLayoutLoiteringDetTime.setVisibility(View.VISIBLE);
            mTvLoiteringDetTimeExplanation1.setVisibility(View.VISIBLE);
            mTvLoiteringDetTimeExplanation2.setVisibility(View.VISIBLE);
        }else
        {
            mBtnAreaSetting.setVisibility(View.GONE);
            mDivider9.setVisibility(View.GONE);
            mDivider10.setVisibility(View.GONE);
        }
        // Runs after the device-type branches, so for this vendor its divider visibility overrides
        // whatever those branches set.
        if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_KODAK))
        {
            mDivider1.setVisibility(View.VISIBLE);
            mDivider2.setVisibility(View.VISIBLE);
            mDivider3.setVisibility(View.GONE);
            mDivider4.setVisibility(View.GONE);
            mDivider5.setVisibility(View.GONE);
            mDivider6.setVisibility(View.GONE);
            mDivider7.setVisibility(View.VISIBLE);
            mDivider8.setVisibility(View.VISIBLE);
            mDivider9.setVisibility(View.VISIBLE);
            mDivider10.setVisibility(View.VISIBLE);
        }

    }

    //disable motion detection alert dialog
    private void showDisableMotionAlertDialog() {
        CustomAlertDialog.Builder disableMotionBuilder = new CustomAlertDialog.Builder(this);
        disableMotionBuilder.setTitle(R.string.disable_motion_detect_all_alert_title);
        disableMotionBuilder.setMessage(R.string.disable_motion_detect_all_alert_message);
        disableMotionBuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the confirm button actually clears enable in the shared parameters; nothing
                // is sent to the device until Save is pressed.
                mPIRInfoParam.setEnable(false);
                dialog.dismiss();
                mLayoutAllSetting.setVisibility(View.GONE);
            }
        });
        disableMotionBuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Re-checking fires the switch listener with checked=true, which also makes the
                // settings block visible again.
                mPIREnableSwitch.setChecked(true);
                mPIRInfoParam.setEnable(true);
                dialog.dismiss();
            }
        });
        CustomAlertDialog disableMotionDialog = disableMotionBuilder.create();
        // The back key cancels as the Cancel button does.
        disableMotionDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mPIREnableSwitch.setChecked(true);
            }
        });
        disableMotionDialog.show();
    }

    /**
     * Kept in mCustomAlertDialog so onResume can dismiss it if it is still open when the screen
     * returns.
     */
    private void showFWVersionTooOldAlertDialog() {
        if (!isFinishing()) {
            mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.fw_version_too_old_alert_title)
                    .setMessage(getString(R.string.fw_version_too_old_alert_msg))
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create();
            mCustomAlertDialog.show();
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == mBtnSave) {
                // Saving cannot be cancelled by the user; the set command's callbacks dismiss the
                // dialog.
                mConnectDialog.setMessage(getString(R.string.doorbell_setting_set_param_saving));
                mConnectDialog.setCancelable(false);
                mConnectDialog.setCanceledOnTouchOutside(false);
                mConnectDialog.show();

                // Sends the current shared parameters, including every change the listeners have
                // written, on the current handle.
                EasyCamSetPIRInfoCommand command = new EasyCamSetPIRInfoCommand(mHandle, mPIRInfoParam);
                // A negative return means the command was not sent; the failure dialog then
                // finishes the activity once it is acknowledged.
                if (ECCommander.getInstance().send(command) < 0) {
                    showSetParamFailDialog();
                }
            } else if (view == mBtnAreaSetting) {
                // An area value of -1 from the device is treated as firmware without area support,
                // so the alert is shown instead of the area screen.
                if (mPIRInfoParam.getArea() == -1) {
                    showFWVersionTooOldAlertDialog();
                } else {
                    // Keeps the logout in onStop from closing the connection that the child screen
                    // will use.
                    mKeepConnectionWhenStop = true;
                    Intent i = new Intent(PIRSettingActivity.this, PIRAreaSettingActivity.class);
                    i.putExtra("UID", mUid);
                    i.putExtra("HANLDE", mHandle);
                    i.putExtra("PIR_PARAM", mPIRInfoParam);
                    i.putExtra("DEV_TYPE", mDevType);
                    i.putExtra("DEV_MAC", mDevMac);
                    // The child receives the handle and parameters and is expected to return both,
                    // as read back in onActivityResult.
                    startActivityForResult(i, REQUEST_CODE_PIR_AREA_SETTING);
                }
            } else if (view == mBtnScheduleSetting) {
                // A PIR setting version below 1 is treated as firmware without schedule support.
                if(mPIRInfoParam.getPIRSettingVer()<1) {
                    showFWVersionTooOldAlertDialog();
                } else {
                    mKeepConnectionWhenStop = true;
                    Intent i = new Intent(PIRSettingActivity.this, PIRScheduleActivity.class);
                    i.putExtra("UID", mUid);
                    i.putExtra("HANLDE", mHandle);
                    i.putExtra("PIR_PARAM", mPIRInfoParam);
                    i.putExtra("DEV_TYPE", mDevType);
                    i.putExtra("DEV_MAC", mDevMac);
                    startActivityForResult(i, REQUEST_CODE_PIR_AREA_SETTING);
                }
            }
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        //onResume would invoke after onActivityResult, so reset it here.
        mKeepConnectionWhenStop = false;

        //First, we should get info from data base.
        String dev_pwd = null;
        // Column 5 of the row for this UID is read as the device password. Any failure, such as an
        // empty cursor, is caught and leaves the password null, and the connection is still
        // started with that null value.
        if (mUid != null) {
            Cursor cur = null;
            try {
                cur = mDBHelper.query(mUid);
                cur.moveToFirst();
                dev_pwd = cur.getString(5);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (cur != null) {
                cur.close();
            }
        }

        // Dialogs left open from before the screen was stopped are closed before a new connection
        // attempt begins.
        if (mConnectFailDialog != null) {
            if (mConnectFailDialog.isShowing()) {
                mConnectFailDialog.dismiss();
            }
        }

        if (mCustomAlertDialog != null) {
            if (mCustomAlertDialog.isShowing()) {
                mCustomAlertDialog.dismiss();
            }
        }

        // A new connection is started only when none is in progress and no handle is held. For
        // example, after returning from the area screen with a valid handle in the result, no
        // reconnect happens.
        if(mDevType>=768 && mDevType<=772)
        {
            if (!mStationPeerConnector.isConnecting()) {
                if (mHandle < 0) {
                    mHandle = mStationPeerConnector.start(mUid, dev_pwd, mDevMac);
                }
            }
        }
        else {
            if (!mECPeerConnector.isConnecting()) {
                if (mHandle < 0) {
                    mHandle = mECPeerConnector.start(mUid, dev_pwd);
                }
            }
        }

    }

    @Override
    protected void onStop() {
        Log.d("LinkBell", "PIRSettingActivity onStop");
        // When the flag is false, any stop (home, back, or another app) logs out without
        // finishing. mHandle then becomes -1, so the next onResume reconnects.
        if (mKeepConnectionWhenStop == false) {
            terminateConnection(true, TERMINATE_TYPE_FAIL);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closing here and setting the field to null means onResume must never run after
        // onDestroy.
        if (mDBHelper != null) {
            mDBHelper.close();
            mDBHelper = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing leads to onStop, which logs out the connection.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_PIR_AREA_SETTING) {
            Log.d("LinkBell", "onActivityResult, resultCode:" + resultCode);
            // If no result Intent comes back, the previous handle and parameters are kept.
            if (data != null) {
                // A missing HANDLE extra gives -1, so the following onResume opens a fresh
                // connection.
                mHandle = data.getIntExtra("HANDLE", -1);
                mPIRInfoParam = (ECPIRInfoParam) data.getSerializableExtra("PIR_PARAM");
            }
        }
    }

    /**
     * Cannot be dismissed by touch or the back key; the only button closes the activity, since the
     * screen has no data to edit without the get reply.
     */
    private void showGetParamFailDialog() {
        if (!isFinishing()) {
            mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.doorbell_setting_get_param_fail))
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            finish();
                        }
                    })
                    .create();
            mCustomAlertDialog.setCancelable(false);
            mCustomAlertDialog.show();
        }
    }

    /**
     * The Save path calls this without an isFinishing check, and acknowledging it finishes the
     * activity.
     */
    private void showSetParamFailDialog() {
        mCustomAlertDialog = new CustomAlertDialog.Builder(this)
                .setTitle(R.string.Unfortunately)
                .setMessage(getString(R.string.doorbell_setting_set_param_fail))
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        finish();
                    }
                })
                .create();
        mCustomAlertDialog.setCancelable(false);
        mCustomAlertDialog.show();
    }

    /**
     * Maps the error code to a reason text. For example, -6 shows "Connect_Fail (-6)" followed by
     * the Timeout text, and -3 shows the code with an empty reason. Codes not listed keep
     * Unknown_Reason.
     */
    private void onConnectFail(int errorCode, final String uid) {
        String connectFailReason = getString(R.string.Unknown_Reason);
        switch (errorCode) {
            case -1:
                connectFailReason = getString(R.string.Camera_Offline);
                break;
            case -2:
                connectFailReason = getString(R.string.Unauthorized);
                break;
            case -3:
                connectFailReason = "";
                break;
            case -4:
                connectFailReason = getString(R.string.Unknown_Reason);
                break;
            case -5:
                connectFailReason = getString(R.string.Unknown_Reason);
                break;
            case -6:
                connectFailReason = getString(R.string.Timeout);
                break;
        }

        Log.d("LinkBell", "Connect fail:" + connectFailReason);
        // Logs out first so mHandle is -1 and any late callbacks for the failed handle are
        // ignored. A retry then stores the new handle that its own results will match.
        terminateConnection(true, TERMINATE_TYPE_FAIL);

        if (!isFinishing()) {
            mConnectFailDialog = new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Connect_Fail) + " (" + errorCode + ")" + "\n" + connectFailReason)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry assigns the handle returned by the connector, reusing the uid,
                            // password and MAC stored by the last start.
                            if(mDevType>=768 && mDevType<=772)
                                mHandle = mStationPeerConnector.retry();
                            else
                                mHandle = mECPeerConnector.retry();
                        }
                    }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .create();
            mConnectFailDialog.show();
        }
    }

    /**
     * Direct connector. start returns the local handle straight away, and the outcome arrives
     * later through onConnectResult or onConnectCancelled, which run UI code on the activity.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {
        static final int CONNECT_TIMEOUT = 30000;
        private String mUid;
        private String mPassword;
        public EasyCamPeerConnector() {
            super();
        }

        /**
         * Stores the uid and password so retry can repeat the same call; passes the address from
         * BroastAddr and a 30000 ms timeout.
         */
        public int start(String uid, String password) {
            Log.d("LinkBell", "Start connect to peer:" + uid);

            mUid = uid;
            mPassword = password;
            return super.start(7,
                    uid,
                    password,
                    BroastAddr.getAddr(getApplicationContext()),
                    CONNECT_TIMEOUT,
                    0,
                    0);

        }

        public int retry() {
            return start(mUid, mPassword);
        }

        @Override
        protected void onPreparedConnection(int localHandle, String uid) {
            // While connecting, the back key cancels the dialog, which finishes the activity;
            // onStop then logs out.
            mConnectDialog.setMessage(getString(R.string.ConnectingDot3));
            mConnectDialog.setCancelable(true);
            mConnectDialog.setCanceledOnTouchOutside(false);
            mConnectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            mConnectDialog.show();
        }

        @Override
        protected void onConnectResult(int localHandle, String uid, int notificationToken, int isCharging, int battery, int errorCode) {
            if (!isFinishing()) {
                // Results for a handle that is no longer current come from an attempt that was
                // already terminated or replaced, so they are dropped.
                if(mHandle != localHandle){
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }

                if (errorCode == 0) {
                    mHandle = localHandle;
                    // The get command's success callback, not this method, fills the widgets; the
                    // progress dialog stays up until then.
                    EasyCamGetPIRInfoCommand command = new EasyCamGetPIRInfoCommand(mHandle, mPIRInfoParam);
                    if (ECCommander.getInstance().send(command) < 0) {
                        mConnectDialog.dismiss();
                        showGetParamFailDialog();
                    }
                } else {
                    mConnectDialog.dismiss();
                    onConnectFail(errorCode, uid);
                }
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean userCancelled) {
            if (!isFinishing()) {
                mConnectDialog.dismiss();
            }

            if (!userCancelled) {
                finish();
            } else {
                onConnectFail(-1, uid);
            }
        }
    }

    /**
     * Station connector for device types 768..772; it behaves like the direct connector but also
     * needs the device MAC.
     */
    private class StationPeerConnector extends ESPeerConnector {
        static final int CONNECT_TIMEOUT = 30000;
        String mUid;
        String mPassword;
        String mMac;
        public StationPeerConnector(){
            super();
        }

        /**
         * Passes the MAC in place of the broadcast address used by the direct connector, with the
         * same 30000 ms timeout.
         */
        public int start(String uid,String passwd,String mac) {
            Log.d("LinkBell", "Start station connect to peer:" + uid+"---"+mac);

            mUid = uid;
            mPassword = passwd;
            mMac = mac;

            return super.start(7,
                    uid,
                    mac,
                    passwd,
                    CONNECT_TIMEOUT,
                    0,
                    0);

        }

        /**
         * While an attempt is still running this returns 0 without starting another, and the
         * caller stores that 0 in mHandle.
         */
        public int retry() {
            if(mStationPeerConnector.isConnecting()){
                return 0;
            } else {
                return start(mUid,mPassword,mMac);
            }
        }

        @Override
        protected void onPreparedConnection(int localHandle, String uid) {
            mConnectDialog.setMessage(getString(R.string.ConnectingDot3));
            mConnectDialog.setCancelable(true);
            mConnectDialog.setCanceledOnTouchOutside(false);
            mConnectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            mConnectDialog.show();
        }

        @Override
        protected void onConnectResult(int localHandle, String uid, int notificationToken, int isCharging, int battery, int errorCode) {
            if (!isFinishing()) {
                // Same stale-handle filter as the direct connector.
                if(mHandle != localHandle){
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }

                Log.d("LinkBell", "station connect success"+errorCode);
                if (errorCode == 0) {
                    mHandle = localHandle;
                    EasyCamGetPIRInfoCommand command = new EasyCamGetPIRInfoCommand(mHandle, mPIRInfoParam);
                    if (ECCommander.getInstance().send(command) < 0) {
                        mConnectDialog.dismiss();
                        showGetParamFailDialog();
                    }
                } else {
                    Log.d("LinkBell", "station errorCode:" + errorCode);
                    mConnectDialog.dismiss();
                    onConnectFail(errorCode, uid);
                }
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean userCancelled) {
            if (!isFinishing()) {
                mConnectDialog.dismiss();
            }

            if (!userCancelled) {
                finish();
            } else {
                onConnectFail(-1, uid);
            }
        }
    }

    /**
     * Reads the device's PIR settings; on success it replaces the shared parameters and pushes
     * every value into the widgets.
     */
    private class EasyCamGetPIRInfoCommand extends ECGetPIRInfoCommand {

        EasyCamGetPIRInfoCommand(int localHandle, ECPIRInfoParam param) {
            super(localHandle, param);
        }

        @Override
        protected void onCommandSuccess(ECGetPIRInfoCommand command, ECPIRInfoParam param) {
            if (!isFinishing()) {
                mConnectDialog.dismiss();
                // Replaced before any widget is touched, so the listeners fired by setChecked,
                // check and setSelection write into the device's object rather than the old one.
                mPIRInfoParam = param;
                mPIREnableSwitch.setChecked(mPIRInfoParam.isEnable());
                if (mPIRInfoParam.isEnable()) {
                    mLayoutAllSetting.setVisibility(View.VISIBLE);
                } else {
                    mLayoutAllSetting.setVisibility(View.GONE);
                }

                // An unrecognised sensitivity selects middle, and the radio group listener then
                // stores middle into the parameters.
                if (param.getSensitivity() == ECPIRInfoParam.PIR_SENS_LOW) {
                    mPIRSens.check(R.id.rb_pir_sensitivity_low);
                } else if (param.getSensitivity() == ECPIRInfoParam.PIR_SENS_MIDDLE) {
                    mPIRSens.check(R.id.rb_pir_sensitivity_middle);
                } else if (param.getSensitivity() == ECPIRInfoParam.PIR_SENS_HIGH) {
                    mPIRSens.check(R.id.rb_pir_sensitivity_high);
                } else {
                    mPIRSens.check(R.id.rb_pir_sensitivity_middle);
                }

                // The vendor constant decides extra layout: one vendor gets the record-duration
                // row with the loitering rows hidden, and another gets its fixed divider set, as
                // in showUIs.
                if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
                    mLayoutRecordDuration.setVisibility(View.VISIBLE);
                    mDivider5.setVisibility(View.INVISIBLE);
                    mDivider6.setVisibility(View.INVISIBLE);
                    mLayoutLoiteringDetTime.setVisibility(View.GONE);
                    mTvLoiteringDetTimeExplanation1.setVisibility(View.GONE);
                    mTvLoiteringDetTimeExplanation2.setVisibility(View.GONE);
                    mDivider3_1.setVisibility(View.GONE);
                }else if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_KODAK))
                {
                    mDivider1.setVisibility(View.VISIBLE);
                    mDivider2.setVisibility(View.VISIBLE);
                    mDivider3.setVisibility(View.GONE);
                    mDivider4.setVisibility(View.GONE);
                    mDivider5.setVisibility(View.GONE);
                    mDivider6.setVisibility(View.GONE);
                    mDivider7.setVisibility(View.VISIBLE);
                    mDivider8.setVisibility(View.VISIBLE);
                    mDivider9.setVisibility(View.VISIBLE);
                    mDivider10.setVisibility(View.VISIBLE);
                }

                // Durations 10..60 select positions 0..5 without animation. Any other value, for
                // example 25, leaves the spinner where it was.
                if(mPIRInfoParam.getRecordDuration() == 10)
                {
                    mRecordDurationSpinner.setSelection(0,false);
                }else if(mPIRInfoParam.getRecordDuration() == 20)
                {
                    mRecordDurationSpinner.setSelection(1,false);
                }else if(mPIRInfoParam.getRecordDuration() == 30)
                {
                    mRecordDurationSpinner.setSelection(2,false);
                }else if(mPIRInfoParam.getRecordDuration() == 40)
                {
                    mRecordDurationSpinner.setSelection(3,false);
                }else if(mPIRInfoParam.getRecordDuration() == 50)
                {
                    mRecordDurationSpinner.setSelection(4,false);
                }else if(mPIRInfoParam.getRecordDuration() == 60)
                {
                    mRecordDurationSpinner.setSelection(5,false);
                }


                // Device values 1..10 select positions 0..9 (7 → position 6, shown as 7s). A value
                // of 0 selects position 2, shown as 3s. Any other value hides the loitering rows
                // instead.
                if(mPIRInfoParam.getLoiteringDetTime() == 0)
                {
                    mLoiteringDetTimeSpinner.setSelection(2,false);
                }else if(mPIRInfoParam.getLoiteringDetTime() == 1)
                {
                    mLoiteringDetTimeSpinner.setSelection(0,false);
                }else if(mPIRInfoParam.getLoiteringDetTime() == 2)
                {
                    mLoiteringDetTimeSpinner.setSelection(1,false);
                }else if(mPIRInfoParam.getLoiteringDetTime() == 3)
                {
                    mLoiteringDetTimeSpinner.setSelection(2,false);
                }else if(mPIRInfoParam.getLoiteringDetTime() == 4)
                {
                    mLoiteringDetTimeSpinner.setSelection(3,false);
                }else if(mPIRInfoParam.getLoiteringDetTime() == 5)
                {
                    mLoiteringDetTimeSpinner.setSelection(4,false);
                }else if(mPIRInfoParam.getLoiteringDetTime() == 6)
                {
                    mLoiteringDetTimeSpinner.setSelection(5,false);
                }else if(mPIRInfoParam.getLoiteringDetTime() == 7)
                {
                    mLoiteringDetTimeSpinner.setSelection(6,false);
                }else if(mPIRInfoParam.getLoiteringDetTime() == 8)
                {
                    mLoiteringDetTimeSpinner.setSelection(7,false);
                }else if(mPIRInfoParam.getLoiteringDetTime() == 9)
                {
                    mLoiteringDetTimeSpinner.setSelection(8,false);
                }else if(mPIRInfoParam.getLoiteringDetTime() == 10)
                {
                    mLoiteringDetTimeSpinner.setSelection(9,false);
                }else {
                    mLayoutLoiteringDetTime.setVisibility(View.GONE);
                    mTvLoiteringDetTimeExplanation1.setVisibility(View.GONE);
                    mTvLoiteringDetTimeExplanation2.setVisibility(View.GONE);
                }
                mRecordDurationSpinner.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Any failure of the get command ends on the non-dismissible dialog that closes the
         * screen.
         */
        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "ECDevInfoSet onCommandFail, errorCode:" + errorCode);
            if (!isFinishing()) {
                mConnectDialog.dismiss();
                showGetParamFailDialog();
            }
        }
    }

    /**
     * Writes the shared parameters to the device; success shows a toast and keeps the screen open.
     */
    private class EasyCamSetPIRInfoCommand extends ECSetPIRInfoCommand {

        EasyCamSetPIRInfoCommand(int localHandle, ECPIRInfoParam param) {
            super(localHandle, param);
        }

        @Override
        protected void onCommandSuccess(ECSetPIRInfoCommand command, ECPIRInfoParam param) {
            if (!isFinishing()) {
                mConnectDialog.dismiss();
                ActivtyUtil.openToast(PIRSettingActivity.this, PIRSettingActivity.this.getString(R.string.doorbell_setting_pir_settings_saved_success));
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            if (!isFinishing()) {
                mConnectDialog.dismiss();
                showSetParamFailDialog();
            }
        }
    }

    /**
     * Converts the spinner position back to seconds (position i → i+1) and refreshes the
     * explanation text with the matching label.
     */
    private class spinner_time_selected_listener implements AdapterView.OnItemSelectedListener{
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
            // Position 4 leaves this default label, which matches its value of 5.
            String loiteringDetTime = "5s";
            if(index == 0)
            {
                mPIRInfoParam.setLoiteringDetTime(1);
                loiteringDetTime = "1s";
            }else if(index == 1)
            {
                mPIRInfoParam.setLoiteringDetTime(2);
                loiteringDetTime = "2s";
            }else if(index == 2)
            {
                mPIRInfoParam.setLoiteringDetTime(3);
                loiteringDetTime = "3s";
            }else if(index == 3)
            {
                mPIRInfoParam.setLoiteringDetTime(4);
                loiteringDetTime = "4s";
            }else if(index == 4)
            {
                mPIRInfoParam.setLoiteringDetTime(5);
            }else if(index == 5)
            {
                mPIRInfoParam.setLoiteringDetTime(6);
                loiteringDetTime = "6s";
            }else if(index == 6)
            {
                mPIRInfoParam.setLoiteringDetTime(7);
                loiteringDetTime = "7s";
            }else if(index == 7)
            {
                mPIRInfoParam.setLoiteringDetTime(8);
                loiteringDetTime = "8s";
            }else if(index == 8)
            {
                mPIRInfoParam.setLoiteringDetTime(9);
                loiteringDetTime = "9s";
            }else if(index == 9)
            {
                mPIRInfoParam.setLoiteringDetTime(10);
                loiteringDetTime = "10s";
            }
            // The label is inserted into a format string resource using the default locale.
            mTvLoiteringDetTimeExplanation1.setText(String.format(Locale.getDefault(), getString(R.string.doorbell_setting_pir_detection_time_explanation1), loiteringDetTime));
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

    /**
     * Converts the spinner position back to seconds as (i+1)*10, so position 5 → 60. Positions
     * outside 0..5 change nothing.
     */
    private class spinner_record_duration_selected_listener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
            if (index == 0) {
                mPIRInfoParam.setRecordDuration(10);
            } else if (index == 1) {
                mPIRInfoParam.setRecordDuration(20);
            } else if (index == 2) {
                mPIRInfoParam.setRecordDuration(30);
            } else if (index == 3) {
                mPIRInfoParam.setRecordDuration(40);
            } else if (index == 4) {
                mPIRInfoParam.setRecordDuration(50);
            } else if (index == 5) {
                mPIRInfoParam.setRecordDuration(60);
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

    /**
     * Logs out the handle captured at construction on a background thread. The caller has already
     * reset mHandle, so the logout does not depend on later changes to it.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        private int mLocalHandle = -1;
        private int mType = TERMINATE_TYPE_FINISH;

        private ECTerminateTask(int localHandle) {
            mLocalHandle = localHandle;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // The type passed to execute decides whether the activity finishes once the logout
            // completes.
            mType = params[0];
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            int r;
            // Uses the same 768..772 range as the connect path, so station handles are closed with
            // the station logout.
            if(mDevType>=768 && mDevType<=772)
                r = EasyCamApi.getInstance().logoutStation(mLocalHandle);
            else
                r = EasyCamApi.getInstance().logOut(mLocalHandle);
            Log.d("LinkBell", "logout complete, return = " + r + ", handle = " + mLocalHandle);
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // Only FINISH closes the activity; FAIL, used by onStop and onConnectFail, leaves it
            // open.
            if (mType == TERMINATE_TYPE_FINISH) {
                finish();
            }
        }
    }

    /**
     * Captures the current handle for the background logout, then sets mHandle to -1 at once. As a
     * result, callbacks for the old handle fail the stale check and onResume is free to reconnect.
     */
    private synchronized void terminateConnection(boolean hideWaitingProgress, int type) {
        ECTerminateTask terminateTask = new ECTerminateTask(mHandle);
        terminateTask.executeOnExecutor(Executors.newCachedThreadPool(), new Integer[]{type});
        mHandle = -1;
    }
}
