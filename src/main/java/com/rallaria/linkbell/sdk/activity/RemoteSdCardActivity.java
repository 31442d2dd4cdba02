/*
 * Drives one connection's life from the screen's visibility: onResume calls connect() while no
 * handle is held, and onStop logs that handle out, so each return to the screen reconnects. The
 * connector's callbacks go through onLineResult or onLineCancelled. A good result sends a
 * device-info command whose reply fills in the sizes through showSdSize, and a failure offers a
 * retry dialog. The format button asks for confirmation, then sends a format command on the same
 * mHandle, and a successful reply refreshes the sizes. mHandle is the shared state that ties the
 * connect, result, command and logout steps together.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECDevInfoGetCommand;
import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ECSdFormatCommand;
import com.rallaria.easycamsdk.ECSdFormatParam;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;

import java.util.Locale;

/**
 * Connects to the device (UID with the stored password), or to a station's device (isStationDev,
 * the station's UID and the device's macDev), and shows its SD card's total and free space with
 * the format action.
 */
public class RemoteSdCardActivity extends SwipeBackBaseActivity {

    private Toolbar mToolbar;
    private TextView mTextTotalSize;
    private TextView mTextFreeSize;
    private Button mBtnFormat;
    private ProgressDialog mProgressDialog;
    /**
     * Kept so a later connect() can dismiss a failure dialog that is still showing.
     */
    private CustomAlertDialog mConnectFailDialog;

    private String mUid;
    private boolean mIsStationDev;
    /**
     * Used only for station connections, where it is passed along with the station's UID.
     */
    private String mDevMac;
    private DevListDatabaseHelper mDBHelper;
    /**
     * Only one of the two connectors is created in onCreate, chosen by mIsStationDev, and the
     * other stays null; every use checks mIsStationDev first.
     */
    private EasyCamPeerConnector mECPeerConnector;
    private StationPeerConnector mStationPeerConnector;
    /**
     * -1 means no connection is held; onResume connects only in that case.
     */
    private int mHandle = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_sd_card);
        mToolbar = findViewById(R.id.toolbar);
        mTextTotalSize = findViewById(R.id.tv_remote_sd_card_total_size);
        mTextFreeSize = findViewById(R.id.tv_remote_sd_card_free_size);
        mBtnFormat = findViewById(R.id.btn_remote_sd_card_format);
        mToolbar.setTitle(R.string.remote_sd_card_info);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mProgressDialog = new ProgressDialog(this);
        mDBHelper = new DevListDatabaseHelper(this);
        mUid = getIntent().getStringExtra("UID");
        mIsStationDev = getIntent().getBooleanExtra("isStationDev", false);
        mDevMac = getIntent().getStringExtra("macDev");
        Log.d("LinkBell", "RemoteSdCardActivity uid:" + mUid + ",station device:" + mIsStationDev + ",sn:" + getIntent().getStringExtra("DEV_SN"));
        if (mIsStationDev) {
            mStationPeerConnector = new StationPeerConnector();
        } else {
            mECPeerConnector = new EasyCamPeerConnector();
        }

        mBtnFormat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFormatConfirmDialog();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After onStop has reset mHandle to -1, coming back connects again; while a handle is
        // held, a second connect is not started.
        if (mHandle < 0) {
            connect();
        }
    }

    @Override
    protected void onStop() {
        // Logging out here means that a connection never outlives the visible screen.
        terminateConnection();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The helper is closed only here because connect() queries it again on each resume.
        super.onDestroy();
        if (mDBHelper != null) {
            mDBHelper.close();
            mDBHelper = null;
        }
    }

    private void connect() {
        String password = null;
        Cursor cursor = null;
        try {
            // The password is column 5 of the UID's row. If the row is missing or the read throws,
            // the exception is caught, password stays null, and the connection is still started
            // with it.
            cursor = mDBHelper.query(mUid);
            cursor.moveToFirst();
            password = cursor.getString(5);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closed outside the try, so the cursor is released whether or not the read threw.
        if (cursor != null) {
            cursor.close();
        }

        if (mConnectFailDialog != null && mConnectFailDialog.isShowing()) {
            mConnectFailDialog.dismiss();
        }
        mProgressDialog.setMessage(getString(R.string.ConnectingDot3));
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        // Cancelling the "connecting" dialog with back closes the screen; a touch outside does not
        // cancel it.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        mProgressDialog.show();

        if (mIsStationDev) {
            // start returns the handle that the connector's later callbacks carry; storing it lets
            // onLineResult match results to this attempt.
            mHandle = mStationPeerConnector.start(mUid, mDevMac, password);
        } else {
            mHandle = mECPeerConnector.start(mUid, password);
        }
    }

    /**
     * Logs out of the held handle on a worker thread; mHandle is -1 afterwards.
     */
    private void terminateConnection() {
        if (mHandle >= 0) {
            // Copied because mHandle is reset to -1 below, before the worker thread runs.
            final int handle = mHandle;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int ret;
                    if (mIsStationDev) {
                        ret = EasyCamApi.getInstance().logoutStation(handle);
                    } else {
                        ret = EasyCamApi.getInstance().logOut(handle);
                    }
                    Log.d("LinkBell", "logout complete, return = " + ret + ", handle = " + handle);
                }
            }).start();
        }
        // Reset whether or not a handle was held, so a late result for the old handle fails the
        // match in onLineResult and onResume connects again.
        mHandle = -1;
    }

    private void onConnected(int handle) {
        // The "connecting" progress dialog stays up until this command's callback dismisses it.
        EasyCamDevInfoGetCommand command = new EasyCamDevInfoGetCommand(handle, new ECDevInfoParam());
        // A negative return means the command was not sent and no callback will come, so the
        // dialog is closed here.
        if (ECCommander.getInstance().send(command) < 0) {
            mProgressDialog.dismiss();
            ActivtyUtil.openToast(this, getString(R.string.doorbell_setting_get_param_fail));
        }
    }

    private void onConnectFail(int errorCode) {
        String connectFailReason = getString(R.string.Unknown_Reason);
        // Only -1, -2 and -6 get their own text; any other code shows Unknown_Reason. The raw code
        // is also shown, e.g. -6 gives "Connect_Fail (-6)" then "Timeout".
        if (errorCode == -1) {
            connectFailReason = getString(R.string.Camera_Offline);
        } else if (errorCode == -2) {
            connectFailReason = getString(R.string.Unauthorized);
        } else if (errorCode == -6) {
            connectFailReason = getString(R.string.Timeout);
        }
        Log.d("LinkBell", "Connect fail:" + connectFailReason);
        // The handle is released before a retry is offered, so the retry's connect() starts from
        // mHandle -1.
        terminateConnection();
        mProgressDialog.dismiss();

        // No dialog is shown once the screen is closing, e.g. after the progress dialog was
        // cancelled.
        if (!isFinishing()) {
            mConnectFailDialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.Unfortunately)
                    .setMessage(getString(R.string.Connect_Fail) + " (" + errorCode + ")" + "\n" + connectFailReason)
                    .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            connect();
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .create();
            // Not cancelable, so the user must choose either retry or cancel.
            mConnectFailDialog.setCancelable(false);
            mConnectFailDialog.show();
        }
    }

    private void showSdSize(int totalMB, int freeMB) {
        mTextTotalSize.setText(formatSize(totalMB));
        mTextFreeSize.setText(formatSize(freeMB));
        // Format is allowed only when the card reports a size, e.g. total 0 shows "0M" and leaves
        // the button disabled.
        mBtnFormat.setEnabled(totalMB > 0);
    }

    private String formatSize(int sizeMB) {
        // 1536 gives "1.5G" and 1024 gives "1.0G", while 512 gives "512M"; the default locale may
        // use a comma, as in "1,5G".
        if (sizeMB >= 1024) {
            return String.format(Locale.getDefault(), "%.1fG", (float) sizeMB / 1024);
        }
        return String.format(Locale.getDefault(), "%dM", sizeMB);
    }

    private void showFormatConfirmDialog() {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setTitle(R.string.remote_sd_card_format);
        builder.setMessage(R.string.remote_sd_card_format_alert);
        builder.setPositiveButton(R.string.remote_sd_card_format_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mProgressDialog.setMessage(getString(R.string.remote_sd_card_formating));
                // A format cannot be cancelled here, which also keeps the cancel listener set in
                // connect() from closing the screen mid-format.
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
                // Uses the handle held now; the reply arrives in EasyCamSdFormatCommand.
                EasyCamSdFormatCommand command = new EasyCamSdFormatCommand(mHandle, new ECSdFormatParam());
                if (ECCommander.getInstance().send(command) < 0) {
                    mProgressDialog.dismiss();
                    ActivtyUtil.openToast(RemoteSdCardActivity.this, getString(R.string.remote_sd_card_format_fail));
                }
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        CustomAlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void onLineResult(int localHandle, int errorCode) {
        // Drops a result for a handle that was logged out or replaced, or one that arrives while
        // the screen is closing.
        if (isFinishing() || mHandle != localHandle) {
            Log.d("LinkBell", "Ignore old connect result");
            return;
        }
        if (errorCode == 0) {
            onConnected(localHandle);
        } else {
            onConnectFail(errorCode);
        }
    }

    /**
     * A timeout maps to -6, which shows the Timeout text, and any other cancel maps to -1, which
     * shows Camera_Offline. No handle is checked here.
     */
    private void onLineCancelled(boolean timeout) {
        if (!isFinishing()) {
            onConnectFail(timeout ? -6 : -1);
        }
    }

    /**
     * Forwards the SDK connector's result and cancel callbacks into the activity; the
     * prepared-connection callback is not used.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {
        static final int CONNECT_TIMEOUT = 30000;

        public int start(String uid, String password) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            // Passes the address from BroastAddr.getAddr and CONNECT_TIMEOUT as the timeout
            // argument.
            return super.start(7, uid, password, BroastAddr.getAddr(getApplicationContext()), CONNECT_TIMEOUT, 0, 0);
        }

        @Override
        protected void onPreparedConnection(int localHandle, String uid) {

        }

        @Override
        protected void onConnectResult(int localHandle, String uid, int notificationToken, int isCharging, int battery, int errorCode) {
            onLineResult(localHandle, errorCode);
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            onLineCancelled(timeout);
        }
    }

    private class StationPeerConnector extends ESPeerConnector {
        static final int CONNECT_TIMEOUT = 30000;

        public int start(String uid, String mac, String password) {
            Log.d("LinkBell", "Start station connect to peer:" + uid + "---" + mac);
            // Unlike the direct connector, this passes the device's mac in place of an address.
            return super.start(7, uid, mac, password, CONNECT_TIMEOUT, 0, 0);
        }

        @Override
        protected void onPreparedConnection(int localHandle, String uid) {

        }

        @Override
        protected void onConnectResult(int localHandle, String uid, int notificationToken, int isCharging, int battery, int errorCode) {
            onLineResult(localHandle, errorCode);
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            onLineCancelled(timeout);
        }
    }

    /**
     * Both callbacks do nothing once the screen is closing.
     */
    private class EasyCamDevInfoGetCommand extends ECDevInfoGetCommand {
        EasyCamDevInfoGetCommand(int handle, ECDevInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoGetCommand command, ECDevInfoParam param) {
            if (!isFinishing()) {
                mProgressDialog.dismiss();
                Log.d("LinkBell", "SD total:" + param.getSdTotalMB() + ",free:" + param.getSdFreeMB());
                showSdSize(param.getSdTotalMB(), param.getSdFreeMB());
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            if (!isFinishing()) {
                mProgressDialog.dismiss();
                ActivtyUtil.openToast(RemoteSdCardActivity.this, getString(R.string.doorbell_setting_get_param_fail) + "(" + errorCode + ")");
            }
        }
    }

    private class EasyCamSdFormatCommand extends ECSdFormatCommand {
        EasyCamSdFormatCommand(int handle, ECSdFormatParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECSdFormatCommand command, ECSdFormatParam param) {
            if (!isFinishing()) {
                mProgressDialog.dismiss();
                // The sizes are refreshed from the format reply's own fields, and only when its
                // result equals SD_FORMAT_RESULT_SUCCESS.
                if (param.getFormatRet() == ECSdFormatParam.SD_FORMAT_RESULT_SUCCESS) {
                    showSdSize(param.getSdTotalMB(), param.getSdFreeMB());
                    ActivtyUtil.openToast(RemoteSdCardActivity.this, getString(R.string.remote_sd_card_format_success));
                } else {
                    ActivtyUtil.openToast(RemoteSdCardActivity.this, getString(R.string.remote_sd_card_format_fail));
                }
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            if (!isFinishing()) {
                mProgressDialog.dismiss();
                ActivtyUtil.openToast(RemoteSdCardActivity.this, getString(R.string.remote_sd_card_format_fail));
            }
        }
    }
}
