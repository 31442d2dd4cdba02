/*
 * Connects the phone to a device being added: it may first pass the Wi-Fi credentials by sound or
 * by AP config through LinkWiFiConfigApi, then opens a peer line, through an ESPeerConnector for
 * device type 14 and an ECPeerConnector otherwise. The countdown thread and the connector, command
 * and logout callbacks report through mHandler, so handleMsg does the UI work on the main thread.
 * Once connected, a camera is sent its language, clock and battery type, and a station returns its
 * paired devices. An ECTerminateTask then logs the line out and handleMsg opens
 * AddDeviceStep3_2Activity. Most failures retry automatically, and a timeout or failed command
 * offers a manual retry.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.easycamsdk.ECDevInfoSetCommand;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ESDevListParam;
import com.rallaria.easycamsdk.ESGetDevListCommand;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.LinkBellSdk;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.CircleProgressView;
import com.rallaria.linkbell.sdk.util.CircleTextProgressbar;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.OnClickUtils;
import com.rallaria.linkbell.sdk.util.SoundWaveView;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.wificonfig.LinkWiFiConfigApi;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;

/**
 * Extras read in onCreate configure the whole flow: UID, WIFI_SSID, WIFI_PWD, PASSWORD,
 * NET_CONFIG, AP_CONFIG, DEV_TYPE and BAT_TYPE.
 */
public class AddDeviceStep2_4Activity extends SwipeBackBaseActivity {
    /**
     * Message codes for mHandler; handleMsg switches on msg.what and onDestroy removes pending
     * messages by these codes, so each needs a distinct value.
     */
    private static final int MSG_ID_UPDATE_REMAIN_TIME = 0;
    private static final int MSG_ID_TIMEOUT = 1;
    private static final int MSG_ID_CONNECT_TO_AP_SUCCESS = 2;
    private static final int MSG_ID_CONFIG_NETWORK_SUCCESS = 5;
    private static final int MSG_ID_CONFIG_NETWORK_FAIL = 6;
    private static final int MSG_ID_ANIMATION = 7;
    private static final int MSG_ID_CONFIG_NETWORK_PROMOPT2 = 8;
    private static final int MSG_ID_CONNECT_TO_LINKBELL_FAIL = 9;
    private static final int MSG_ID_SPEND_VOICE_END = 10;
    private TextView mTextConnecting1;
    private Button mBtnNext;
    private Button mStep2_4_1_Btn_next;
    private RelativeLayout mSoundWaveView;
    private SoundWaveView mSoundWaveView1, mSoundWaveView2, mSoundWaveView3;
    private CircleProgressView mCircleProgressView;
    private CircleTextProgressbar mTimeCounterProgressBar;
    private ImageView mIvConnectIma;
    private RelativeLayout mRlSpendVoice;
    private LinearLayout mllConnectVoice, mllConnectDevice;
    private TextView mRemainSecText;
    /**
     * Device UID, used as the peer id for connecting and to build the expected access point names
     * below.
     */
    private String mUid;
    private String mWifiSsid;
    private String mWifiPassword;
    private String mDevicePassword;
    /**
     * Access point name expected in AP mode: PRODUCT_NAME, an underscore and the UID with every
     * space removed; mDeviceAPSsid2 is the UID alone without spaces.
     */
    private String mDeviceAPSsid;
    private String mDeviceAPSsid2;
    /**
     * Makes startSetupWifi choose startAPConfig over startSmartConfig, and makes onCreate require
     * the phone to be on the device's access point.
     */
    private boolean mIsAPConfig;
    /**
     * False skips sending Wi-Fi credentials, so onCreate connects at once and a successful line
     * goes straight to the success message without device settings.
     */
    private boolean mNeedNetConfig;
    /**
     * Countdown thread started by startConnectTimer; stopConnectTimer joins it.
     */
    private Thread mTimerThread;
    private BottomSheetBehavior mBottomSheetBehavior;
    /**
     * Only one connector is created, chosen by mDevType in onCreate; the other stays null, so
     * every use of them sits behind the same type 14 test.
     */
    private EasyCamPeerConnector mECPeerConnector;
    private StationPeerConnector mStationPeerConnector;
    private ProgressDialog mScanningDialog;
    ArrayList<ESDevListParam.ESDevListInfo> mESDevList = new ArrayList<ESDevListParam.ESDevListInfo>();
    /**
     * Line handle of the current connection, or -1 when none is open. It is set from a connector's
     * start result and reset by ECTerminateTask.onPostExecute; connect results carrying any other
     * line id are dropped.
     */
    private int mLineId = -1;
    /**
     * Automatic retries made by onConnectFail; the retry button in the failure dialog resets it to
     * 0.
     */
    private int mConnectRetryCnt = 0;
    /**
     * Milliseconds left in the 40 s countdown; the timer thread lowers it and handleMsg reads it
     * for the label.
     */
    private int mRemainMSecs = 0;
    /**
     * Token from a successful connect result, passed on to the next step as NOTIFICATION_TOKEN.
     */
    private int mNotificationToken;
    /**
     * Loop flag of the timer thread; it is tested only at the top of each loop, before the 100 ms
     * sleep.
     */
    private boolean mIsTimerThreadRun = true;
    /**
     * Set on cancel, on destroy and on timeout or failed setup, it makes onConnectFail and the
     * retry branch of ECTerminateTask stop reconnecting. No code here sets it back to false.
     */
    private boolean mIsInterrupt = false;
    /**
     * Created with the activity on the main thread, so everything posted to it from worker threads
     * and callbacks is handled there.
     */
    private MyHandler mHandler = new MyHandler(this);
    /**
     * Sent as LOCK_ID; nothing in this class assigns it, so the success handler turns the null
     * into an empty string.
     */
    private String mLockId;
    /**
     * Device type from DEV_TYPE: 14 selects the station path throughout, and 1, 2 and 8 select the
     * blue light hint.
     */
    private int mDevType;
    /**
     * Battery type from BAT_TYPE, sent to a camera by toConfigLangTime.
     */
    private int mBatType;
    /**
     * Actions carried out by ECTerminateTask.onPostExecute once the logout has finished.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_FAIL = 2;
    private static final int TERMINATE_TYPE_RETRY = 3;
    private static final int TERMINATE_TYPE_SUCCESSED = 4;
    private static final int TERMINATE_TYPE_AUTH_FAIL = 5;
    /**
     * Opened in onCreate and closed in onDestroy.
     */
    private DevListDatabaseHelper mDBHelper;
    /**
     * Counts play-end callbacks of the sound config since the last tap; the second one stops the
     * configuration.
     */
    private int mSpendVoiceNumber = 0;
    TextView tx_action, not_blinking;
    /**
     * Bottom sheet warning of low media volume; mBottomSheetBehavior expands or hides it.
     */
    private NestedScrollView mLayoutAudioVolAlertBottomSheet;
    TextView mTxConnectTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this window is shown, so the phone does not sleep during the
        // countdown of up to 40 s.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_add_device_step2_4);
        Toolbar toolbar = findViewById(R.id.toolbar);
        mTextConnecting1 = findViewById(R.id.tv_conneting1);
        mRemainSecText = findViewById(R.id.tv_add_device_stop2_4_remain_time);
        mSoundWaveView1 = findViewById(R.id.sound_wave_view1);
        mSoundWaveView2 = findViewById(R.id.sound_wave_view2);
        mSoundWaveView3 = findViewById(R.id.sound_wave_view3);
        mTxConnectTime = findViewById(R.id.activity_add_device_step2_4_Tx_Connect_time);
        mRlSpendVoice = findViewById(R.id.activity_add_device_step2_4_Rl_spend_voice);
        mllConnectDevice = findViewById(R.id.activity_add_device_step2_4_ll_Connect_device);
        mllConnectVoice = findViewById(R.id.activity_add_device_step2_4_ll_Connect_voice);
        mSoundWaveView = findViewById(R.id.sound_wave_view);
        mTimeCounterProgressBar = findViewById(R.id.circleTextProgressbar);
        not_blinking = findViewById(R.id.tv_add_device_stop2_4_not_blinking);
        tx_action = findViewById(R.id.activity_add_device_step2_4_tx_action);
        mLayoutAudioVolAlertBottomSheet = findViewById(R.id.bs_audio_volume_alert);
        mBottomSheetBehavior = BottomSheetBehavior.from(mLayoutAudioVolAlertBottomSheet);
        mBtnNext = this.findViewById(R.id.activity_add_device_step2_4_Btn_next);
        // Alpha 100 of 255 dims both next buttons; MSG_ID_SPEND_VOICE_END raises mBtnNext to 255
        // once the sound has played.
        mBtnNext.getBackground().setAlpha(100);
        mStep2_4_1_Btn_next = this.findViewById(R.id.activity_add_device_step2_4_1_Btn_next);
        mStep2_4_1_Btn_next.getBackground().setAlpha(100);
        mCircleProgressView = this.findViewById(R.id.activity_add_device_step2_4_Iv_Connect_CircleProgressView);
        // The wave animation is shown only while the sound config is playing.
        mSoundWaveView.setVisibility(View.GONE);
        // Listeners, including the LinkWiFiConfigApi play listener, are set before onCreate starts
        // any configuration or connection.
        initlistener();
        mTimeCounterProgressBar.setProgressType(CircleTextProgressbar.ProgressType.COUNT_BACK);
        mTimeCounterProgressBar.setProgressLineWidth(20);
        mTimeCounterProgressBar.setProgress(100);
        // Three stacked wave layers, each with its own height, colour, amount and speed.
        mSoundWaveView1.setWaveHeight(0.8f);
        mSoundWaveView1.setWaveWidth(5.f);
        mSoundWaveView1.setWaveColor(Color.rgb(255, 255, 255));
        mSoundWaveView1.setWaveAmount(4);
        mSoundWaveView1.setWaveSpeed(0.1f);
        mSoundWaveView2.setWaveHeight(0.5f);
        mSoundWaveView2.setWaveWidth(5.0f);
        mSoundWaveView2.setWaveColor(Color.argb(127, 255, 255, 255));
        mSoundWaveView2.setWaveAmount(5);
        mSoundWaveView2.setWaveSpeed(0.06f);
        mSoundWaveView3.setWaveHeight(0.25f);
        mSoundWaveView3.setWaveWidth(8.0f);
        mSoundWaveView3.setWaveColor(Color.rgb(255, 255, 255));
        mSoundWaveView3.setWaveAmount(6);
        mSoundWaveView3.setWaveSpeed(0.03f);
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        mBatType = getIntent().getIntExtra("BAT_TYPE", 0);
        // Device types 1, 2 and 8 show the blue light hint and the rest the green one;
        // MSG_ID_SPEND_VOICE_END later compares this text to pick its description.
        if (mDevType == 1 || mDevType == 2 || mDevType == 8) {
            not_blinking.setText(getString(R.string.dialog_blue_ray_not_bright_title));
        } else {
            not_blinking.setText(getString(R.string.dialog_green_ray_not_bright_title));
        }
        // Cancelling the scanning dialog with back ends the activity, while touches outside it are
        // ignored.
        mScanningDialog = new ProgressDialog(this);
        mScanningDialog.setMessage(getString(R.string.add_device_step2_2_scanning_doorbell));
        mScanningDialog.setCancelable(true);
        mScanningDialog.setCanceledOnTouchOutside(false);
        mScanningDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
            toolbar.setTitle(R.string.add_device_step2_title_ylt);
        } else {
            toolbar.setTitle(R.string.add_device_step2_title);
        }
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mDBHelper = new DevListDatabaseHelper(this);

        mUid = getIntent().getStringExtra("UID");
        mWifiSsid = getIntent().getStringExtra("WIFI_SSID");
        mWifiPassword = getIntent().getStringExtra("WIFI_PWD");
        mDevicePassword = getIntent().getStringExtra("PASSWORD");
        // NET_CONFIG defaults to true and AP_CONFIG to false when the caller leaves them out.
        mNeedNetConfig = getIntent().getBooleanExtra("NET_CONFIG", true);
        mIsAPConfig = getIntent().getBooleanExtra("AP_CONFIG", false);
        // Example: a PRODUCT_NAME of "Cam X" and a UID of "AB 12" give "CamX_AB12" here and "AB12"
        // for mDeviceAPSsid2.
        mDeviceAPSsid = LinkBellSdkConfig.PRODUCT_NAME + "_" + mUid;
        mDeviceAPSsid = mDeviceAPSsid.replace(" ", "");
        mDeviceAPSsid2 = mUid;
        mDeviceAPSsid2 = mDeviceAPSsid2.replace(" ", "");
        // Type 14 gets the station connector and every other type the camera connector.
        if (mDevType == 14) {
            mStationPeerConnector = new StationPeerConnector();
        } else {
            mECPeerConnector = new EasyCamPeerConnector();
        }
        mConnectRetryCnt = 0;
        // Volume keys then change the media stream, the same stream the low volume check reads.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Three ways to start: AP config first checks that the phone is on the device's access
        // point; sound config waits for the user to tap play and then next; a station, or a device
        // needing no Wi-Fi setup, connects at once.
        if (mNeedNetConfig && mDevType != 14) {
            if (mIsAPConfig) {
                WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    String currentSsid = wifiInfo.getSSID();
                    // getSSID wraps the name in double quotes, which are removed before comparing
                    // it with both expected names.
                    currentSsid = currentSsid.replace("\"", "");
                    if (currentSsid != null && (currentSsid.equals(mDeviceAPSsid) || currentSsid.equals(mDeviceAPSsid2))) {
                        // The message is handled after onCreate returns: it dismisses the scanning
                        // dialog and starts AP config while the connection started by
                        // toConnectAction runs in parallel.
                        mHandler.sendEmptyMessage(MSG_ID_CONNECT_TO_AP_SUCCESS);
                        toConnectAction();
                    } else {
                        // On any other network the user is told to join the device's access point
                        // and this step closes.
                        ActivtyUtil.openToast(this, String.format(Locale.getDefault(), getString(R.string.add_device_step2_connect_to_linkbell_alert), LinkBellSdkConfig.PRODUCT_NAME));
                        finish();

                    }
                }
            }

        } else {
            // Either no Wi-Fi setup is needed or the device is a station, whose own config is
            // started in toConnecDevice.
            toConnectAction();
        }

    }

    private void initlistener() {
        // Play button: starts sending the Wi-Fi settings and locks the controls until the second
        // play-end callback posts MSG_ID_SPEND_VOICE_END.
        mRlSpendVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap is handled only when OnClickUtils.isFastClick returns true.
                if (OnClickUtils.isFastClick()) {
                    int ret = startSetupWifi();
                    Log.e("linkBell", "set ：" + ret);
                    // Only a 0 result changes the UI; startAPConfig always returns 0, while
                    // startSmartConfig returns the library's result.
                    if (ret == 0) {
                        // Restarts the play-end count so the configuration stops after two full
                        // plays of this run.
                        mSpendVoiceNumber = 0;
                        mLayoutAudioVolAlertBottomSheet.setVisibility(View.VISIBLE);
                        mBtnNext.setClickable(false);
                        mBtnNext.setEnabled(false);
                        mBtnNext.getBackground().setAlpha(100);
                        mRlSpendVoice.setClickable(false);
                        tx_action.setText("");
                        mRemainSecText.setText(R.string.spend_voice_Describe_two);
                        mSoundWaveView.setVisibility(View.VISIBLE);
                        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        float currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        // Example: with a maximum of 15, a volume of 7 is below 7.5 and expands
                        // the warning, while 8 hides it.
                        if (currentVol < (max * 0.5)) {
                            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        } else {
                            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                        }
                        mScanningDialog.dismiss();
                        mTextConnecting1.setVisibility(View.VISIBLE);
                    }
                }

            }
        });
        // Next starts the countdown and the connection once the device has heard the sound.
        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (OnClickUtils.isFastClick()){
                    toConnectAction();
                }
            }
        });
        not_blinking.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialogBlueNot();
            }
        });
        // Replaces any earlier listener on the shared LinkWiFiConfigApi instance; onDestroy clears
        // it again.
        LinkWiFiConfigApi.getInstance().setListener(new LinkWiFiConfigApi.PlayListener() {
            @Override
            public void onSinVoicePlayStart() {

            }

            @Override
            public void onSinVoicePlayEnd() {

                mSpendVoiceNumber += 1;

                // Example: the first play-end leaves the count at 1 and nothing happens; the
                // second stops the configs and restores the controls.
                if (mSpendVoiceNumber>=2){
                    // The stop calls run on a new thread, and the UI reset goes through mHandler
                    // instead of touching views here.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            LinkWiFiConfigApi.getInstance().stopSmartConfig();
                            LinkWiFiConfigApi.getInstance().stopHisiMulticast();
                            // Stop AP config if necessary
                            if (mIsAPConfig) {
                                LinkWiFiConfigApi.getInstance().stopAPConfig();
                            }
                        }
                    }).start();
                    mHandler.sendEmptyMessage(MSG_ID_SPEND_VOICE_END);
                }

            }
        });


    }

    /**
     * Switches to the connecting layout, then starts the 40 s countdown and the connection
     * attempt.
     */
    private void toConnectAction() {
        mllConnectVoice.setVisibility(View.GONE);
        mllConnectDevice.setVisibility(View.VISIBLE);

        Drawable drawable = null;
        switch (mDevType) {
            case 0:
                if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_IPLINK))
                    drawable = getResources().getDrawable(R.drawable.camera_led_off);
                else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ANGOO)) {
                    drawable = getResources().getDrawable(R.drawable.ango_led_red);
                } else
                    drawable = getResources().getDrawable(R.drawable.camera_a6_aa);
                break;
            case 1:
                if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_METZLER))
                    drawable = getResources().getDrawable(R.drawable.dev_sel_vdm8_two);
                else
                    drawable = getResources().getDrawable(R.drawable.linkbell_m8_led_red);
                break;
            case 3:
                drawable = getResources().getDrawable(R.drawable.dev_sel_yieye_photoframe);
                break;
            case 4:
                drawable = getResources().getDrawable(R.drawable.dev_sel_yieye_wallclock);
                break;
            case 5:
                drawable = getResources().getDrawable(R.drawable.dev_sel_yieye_digital_clock);
                break;
            case 6:
                drawable = getResources().getDrawable(R.drawable.dev_sel_yieye_battery_cam);
                break;
            case 7:
                drawable = getResources().getDrawable(R.drawable.dev_sel_yieye_other_cam);
                break;

            case 2:
                drawable = getResources().getDrawable(R.drawable.linkbell_m6);
                break;
            case 11:
                drawable = getResources().getDrawable(R.drawable.camera_a6_solar);
                break;
            case 12:
                drawable = getResources().getDrawable(R.drawable.camera_led_off);
                break;
            case 13:
                drawable = getResources().getDrawable(R.drawable.dev_sel_yieye_decoy_camera);
                break;
            case 8:
                drawable = getResources().getDrawable(R.drawable.nvdp_doorbell_off);
                break;
            case 9:
                drawable = getResources().getDrawable(R.drawable.nvdp_cam1_off);
                break;
            case 10:
                drawable = getResources().getDrawable(R.drawable.nvdp_cam2_off);
                break;
            case 14:
                drawable = getResources().getDrawable(R.drawable.station_s1);
                break;
            case 15:
                drawable = getResources().getDrawable(R.drawable.dev_sel_yieye_smoke_detector_cam);
                break;
            case 16:
                drawable = getResources().getDrawable(R.drawable.camera_c1);
                break;
            case 17:
                drawable = getResources().getDrawable(R.drawable.camera_c2);
                break;

        }

        // The timer starts first, so a connection that never reports back still ends in
        // MSG_ID_TIMEOUT.
        startConnectTimer();
        toConnecDevice();
    }


    /**
     * 启动连接摄像头
     */
    private void toConnecDevice() {

        // Runs on a new thread after a 100 ms pause, so the station config call and the
        // connector's start call are made off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.e("LinkBell", "连接+!mIsInterrupt: ");
                if (mDevType == 14) {
                    Log.d("TAN", "station_BroastAddr:" + BroastAddr.getAddr(getApplicationContext()));
                    if (mNeedNetConfig) {
                        // The offset is in seconds, for example a raw offset of 3,600,000 ms gives
                        // 3600; getRawOffset leaves out daylight saving.
                        int stationConnect = EasyCamApi.getInstance().startStationConfig(mDevicePassword, TimeZone.getDefault().getRawOffset() / 1000, BroastAddr.getAddr(getApplicationContext()));//每次启动都调用这个接口
                        Log.d("TAN", "stationConnect：" + stationConnect);
                    }


                    // A new line starts only when none is pending or open, so a retry while an
                    // attempt is still running does not open a second line.
                    if (!mStationPeerConnector.isConnecting() && mLineId < 0) {
                        Log.d("LinkBell", "Start station connect to peer");
                        mLineId = mStationPeerConnector.start(mUid, mDevicePassword);
                    }
                } else {
                    if (!mECPeerConnector.isConnecting() && mLineId < 0) {
                        Log.d("LinkBell", "Start connect to peer");
                        mLineId = mECPeerConnector.start(mUid, mDevicePassword);
                    }
                }
            }
        }).start();

    }

    /**
     * Shows a dialog repeating the current light hint text, with a close button that dismisses it.
     */
    private void showDialogBlueNot() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_blue_ray_not_bright, null);
        final Button dialog_close = dialogView.findViewById(R.id.btn_alert_dialog_close);
        TextView tx_blue_ray_not_bright = dialogView.findViewById(R.id.dialog_tv_blue_ray_not_bright);
        tx_blue_ray_not_bright.setText(not_blinking.getText());
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.show();
        dialog_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == dialog_close)
                    dialog.dismiss();
            }
        });
    }

    /**
     * Each loop sleeps 100 ms, then either lowers mRemainMSecs by 100 and posts an update or, once
     * below 100, posts MSG_ID_TIMEOUT and ends. From 40000 that is 400 updates down to 0 and a
     * timeout on the 401st pass, about 40 s.
     */
    private void startConnectTimer() {
        mRemainMSecs = 40000;
        // The flag must be set again here because stopConnectTimer leaves it false; the retry
        // button calls this after a timeout.
        mIsTimerThreadRun = true;
        mTimerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mIsTimerThreadRun) {

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (mRemainMSecs < 100) {
                        mHandler.sendEmptyMessage(MSG_ID_TIMEOUT);
                        break;
                    } else {
                        mRemainMSecs -= 100;
                        mHandler.sendEmptyMessage(MSG_ID_UPDATE_REMAIN_TIME);
                    }
                }
            }
        });
        mTimerThread.start();
    }

    /**
     * Clears the loop flag and waits on the calling thread for the timer thread to end, for at
     * most about one 100 ms sleep. The thread may still post one message after the flag is
     * cleared, since the flag is tested only at the top of the loop.
     */
    private void stopConnectTimer() {
        mIsTimerThreadRun = false;
        Log.d("LinkBell", "Start wait connect timer stop");
        if (mTimerThread != null) {
            try {
                mTimerThread.join();
                Log.d("LinkBell", "Wait connect timer stop success");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts AP config with the Wi-Fi credentials, the device password and the subnet broadcast
     * address; it returns 0 whatever the library does.
     */
    private int startAPConfig() {
        String bcastAddr = getBroadcastAddress(this);

        Log.d("LinkBell", "BCastAddress:" + bcastAddr);
        LinkWiFiConfigApi.getInstance().startAPConfig(this, mWifiSsid, mWifiPassword, mDevicePassword, bcastAddr);
        return 0;
    }

    /**
     * The last argument is true only for the test tool vendor; otherwise the two calls are the
     * same.
     */
    private int startSmartConfig() {
        int ret;
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_TEST_TOOL)) {
            ret = LinkWiFiConfigApi.getInstance().startSmartConfig(this, mUid, mWifiSsid, mWifiPassword, mDevicePassword, true);
        } else {
            ret = LinkWiFiConfigApi.getInstance().startSmartConfig(this, mUid, mWifiSsid, mWifiPassword, mDevicePassword, false);
        }
        return ret;
    }

    /**
     * Shows the connecting text, then starts AP or sound config according to mIsAPConfig and
     * returns that method's result.
     */
    private int startSetupWifi() {
        mTextConnecting1.setVisibility(View.VISIBLE);
        if (mIsAPConfig) {
            return startAPConfig();
        } else {
            return startSmartConfig();
        }
    }

    private String intToIp(int address) {
        return (address & 0xFF) + "." +
                ((address >> 8) & 0xFF) + "." +
                ((address >> 16) & 0xFF) + "." +
                ((address >> 24) & 0xFF);
    }


    /**
     * Returns the subnet broadcast address, falling back to the fixed default when there is no
     * DHCP info or the result is all ones.
     */
    private String getBroadcastAddress(Context context) {
        String ipAddress = "192.168.43.255";
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        if (dhcpInfo == null) {
            return ipAddress;
        }
        Log.d("LinkBell", "IPAddr:" + intToIp(dhcpInfo.ipAddress));
        int broadCastIntAddr = (dhcpInfo.ipAddress & dhcpInfo.netmask) | ~dhcpInfo.netmask;
        // If the mask is zero, ~mask turns every bit on, and the fixed default is returned
        // instead.
        if (broadCastIntAddr == 0xffffffff) {
            return ipAddress;
        } else {
            ipAddress = intToIp(broadCastIntAddr);
        }
        return ipAddress;
    }

    /**
     * Asks before leaving. OK stops the Wi-Fi config and sets mIsInterrupt; with a line pending or
     * open it logs out with TERMINATE_TYPE_FINISH, so the completion activity opens after the
     * logout, and otherwise it opens at once.
     */
    private void showCancelDialog() {

        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setTitle(R.string.add_device_step2_2_cancel_title);
        builder.setMessage(R.string.add_device_step2_2_cancel_message);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mIsInterrupt = true;    // push stop smart config to thread
                LinkWiFiConfigApi.getInstance().stopSmartConfig();
                // Stop AP config if necessary
                if (mIsAPConfig) {
                    LinkWiFiConfigApi.getInstance().stopAPConfig();
                }

                // Both connector paths end in the completion activity opened with
                // FLAG_ACTIVITY_CLEAR_TOP, which clears the activities above it if it is already
                // in the task.
                if (mDevType != 14) {
                    if (mECPeerConnector.isConnecting() || mLineId >= 0) {
                        terminateConnection(mLineId, TERMINATE_TYPE_FINISH);
                    } else {
                        Class<?> devAddCompleteActivity = LinkBellSdk.getInstance().getDevAddCompleteActivityCls();
                        Intent intent = new Intent(AddDeviceStep2_4Activity.this, devAddCompleteActivity);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                } else {
                    if (mStationPeerConnector.isConnecting() || mLineId >= 0) {
                        terminateConnection(mLineId, TERMINATE_TYPE_FINISH);
                    } else {
                        Class<?> devAddCompleteActivity = LinkBellSdk.getInstance().getDevAddCompleteActivityCls();
                        Intent intent = new Intent(AddDeviceStep2_4Activity.this, devAddCompleteActivity);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow asks before leaving, like the back key; the event still goes on to
        // the superclass.
        if (item.getItemId() == android.R.id.home) {
            showCancelDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so it cannot close this step without the confirm dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            showCancelDialog();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            if (mNeedNetConfig) {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                float currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (currentVol < (max * 0.5)) {
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else {
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Teardown stops the station broadcast, the countdown, pending messages, the Wi-Fi config
        // and its play listener, and logs out any open line.
        toStopStationConfig();
        // The countdown is stopped first, so it posts nothing after the removals below.
        stopConnectTimer();
        mHandler.removeMessages(MSG_ID_UPDATE_REMAIN_TIME);
        mHandler.removeMessages(MSG_ID_TIMEOUT);
        mHandler.removeMessages(MSG_ID_CONNECT_TO_AP_SUCCESS);
        mHandler.removeMessages(MSG_ID_CONFIG_NETWORK_SUCCESS);
        mHandler.removeMessages(MSG_ID_CONFIG_NETWORK_FAIL);
        mHandler.removeMessages(MSG_ID_ANIMATION);
        mHandler.removeMessages(MSG_ID_CONFIG_NETWORK_PROMOPT2);
        mHandler.removeMessages(MSG_ID_SPEND_VOICE_END);
        mIsInterrupt = true;    // push stop smart config to thread
        LinkWiFiConfigApi.getInstance().stopSmartConfig();
        // Removing the listener keeps play-end callbacks from reaching this destroyed activity.
        LinkWiFiConfigApi.getInstance().setListener(null);
        // Stop AP config if necessary
        if (mIsAPConfig) {
            LinkWiFiConfigApi.getInstance().stopAPConfig();
        }
        // A line still open is logged out; TERMINATE_TYPE_FAIL only clears mLineId once the logout
        // is done.
        if (mLineId != -1) {
            terminateConnection(mLineId, TERMINATE_TYPE_FAIL);
        }
        if (mDBHelper != null) {
            mDBHelper.close();
        }
        super.onDestroy();
    }

    /**
     * Camera connector. Its callbacks decide the next step of the flow, and its start result
     * becomes mLineId.
     */
    private class EasyCamPeerConnector extends ECPeerConnector {
        /**
         * Connect timeout in milliseconds passed to start: 30 s, shorter than the 40 s on-screen
         * countdown.
         */
        static final int CONNECT_TIMEOUT = 30000;

        @Override
        protected void onPreparedConnection(int lineId, String peerId) {
        }

        @Override
        protected void onConnectResult(int lineId, String peerId, int notificationToken, int isCharging, int batPercent, int errorCode) {
            // Results arriving while the activity is finishing are ignored.
            if (AddDeviceStep2_4Activity.this.isFinishing()) {
                return;
            }
            // A result for a line already logged out, for example one replaced by a retry that has
            // since opened a new line, must not drive the flow.
            if (mLineId != lineId) {
                Log.d("LinkBell", "Ignore old connect result");
                return;
            }
            if (errorCode == 0) {

                // The device has joined the network, so the phone stops running AP config.
                if (mIsAPConfig) {
                    LinkWiFiConfigApi.getInstance().stopAPConfig();
                }

                mLineId = lineId;
                mNotificationToken = notificationToken;
                // With Wi-Fi setup, the device is first sent its language and time, and the
                // outcome comes from InitDevInfoSetCommand; without it, the line is closed and
                // success is posted at once.
                if (mNeedNetConfig) {
                    toConfigLangTime(lineId);
                } else {
                    terminateConnection(mLineId, TERMINATE_TYPE_SUCCESSED);
                    mHandler.sendEmptyMessage(MSG_ID_CONFIG_NETWORK_SUCCESS);
                }
            } else {
                onConnectFail(errorCode, peerId);
            }
        }

        @Override
        protected void onConnectCancelled(String peerId, boolean timeout) {
            // A cancel that is not a timeout ends the activity; a timeout is handled as error -6,
            // which onConnectFail retries.
            if (!timeout) {
                finish();
            } else {
                onConnectFail(-6, peerId);
            }
        }

        /**
         * Calls the base start with the peer id, password, phone broadcast address and
         * CONNECT_TIMEOUT; callers store the line id it returns in mLineId.
         */
        public int start(String peerId, String password) {
            Log.d("LinkBell", "Start connect to peer:" + peerId);
            return super.start(7, peerId, password, BroastAddr.getAddr(getApplicationContext()),
                    CONNECT_TIMEOUT, 0,
                    0);
        }
    }
    /**
     * Station connector, used for device type 14. Unlike the camera connector, a successful
     * connection asks for the station's paired device list, and that command's callbacks end the
     * flow.
     */
    private class StationPeerConnector extends ESPeerConnector {
        static final int CONNECT_TIMEOUT = 30000;//超时时间

        @Override
        protected void onPreparedConnection(int lineId, String peerId) {
        }

        @Override
        protected void onConnectResult(int lineId, String peerId, int notificationToken, int isCharging, int batPercent, int errorCode) {
            if (AddDeviceStep2_4Activity.this.isFinishing()) {
                return;
            }
            if (mLineId != lineId) {
                Log.d("LinkBell", "Ignore old connect result");
                return;
            }
            Log.d("LinkBell", "station connect success" + errorCode);
            if (errorCode == 0) {

                mLineId = lineId;
                mNotificationToken = notificationToken;
                // The answer arrives in GetDevListCommand, which logs out and posts success or
                // failure.
                ESDevListParam devListParam = new ESDevListParam();
                GetDevListCommand cmd = new GetDevListCommand(lineId, devListParam);
                ECCommander.getInstance().send(cmd);
            } else {
                Log.d("LinkBell", "station errorCode:" + errorCode);
                onConnectFail(errorCode, peerId);
            }
        }

        @Override
        protected void onConnectCancelled(String peerId, boolean timeout) {
            if (!timeout) {
                finish();
            } else {
                onConnectFail(-6, peerId);
            }
        }

        /**
         * Starts with an empty string before the password and the same CONNECT_TIMEOUT; callers
         * store the returned line id in mLineId.
         */
        public int start(String peerId, String password) {
            Log.d("LinkBell", "Start station connect to peer:" + peerId);
            return super.start(7, peerId, "", password, CONNECT_TIMEOUT,
                    0,
                    0);
        }
    }

    /**
     * Maps the error code to a message that is only logged, then chooses how to end the line.
     * Example: -6 from a timeout logs the Timeout text and, unless interrupted, retries.
     */
    private void onConnectFail(int errorCode, String peerId) {
        String msg = "";
        // -3 leaves the message empty; -4, -5 and unknown codes all use the unknown reason text.
        switch (errorCode) {

            case -1:
                msg = getString(R.string.Camera_Offline);
                break;

            case -2:
                msg = getString(R.string.Unauthorized);

                break;

            case -3:

                break;

            case -4:
                msg = getString(R.string.Unknown_Reason);
                break;

            case -5:
                msg = getString(R.string.Unknown_Reason);

                break;

            case -6:
                msg = getString(R.string.Timeout);
                break;
            default:
                msg = getString(R.string.Unknown_Reason);
                break;

        }
        Log.d("LinkBell", "Connect fail:" + msg);
        // Unauthorized (-2) never retries; it logs out with TERMINATE_TYPE_AUTH_FAIL, which shows
        // the wrong password dialog.
        if (errorCode == -2) {
            terminateConnection(mLineId, TERMINATE_TYPE_AUTH_FAIL);
        } else if (mIsInterrupt) {
            terminateConnection(mLineId, TERMINATE_TYPE_FAIL);
        } else {
            // Because of the post-increment, counts 0 through 499 retry, so 500 retries (20 * 25)
            // are made before a failure ends with TERMINATE_TYPE_FAIL. A retry logs the line out;
            // its onPostExecute clears mLineId and connects again.
            if (mConnectRetryCnt++ < 20 * 25) {
                Log.d("LinkBell", "Retry connect, retryCnt:" + mConnectRetryCnt);
                terminateConnection(mLineId, TERMINATE_TYPE_RETRY);
            } else {
                terminateConnection(mLineId, TERMINATE_TYPE_FAIL);
            }
        }
    }

    /**
     * Logs out lineId on a new cached thread pool for each call, so a logout does not queue behind
     * other AsyncTasks on the default serial executor; type selects what onPostExecute does next.
     */
    private synchronized void terminateConnection(int lineId, int type) {
        Log.d("LinkBell", "Terminate connection, lineId:" + lineId);

        ECTerminateTask task = new ECTerminateTask(lineId);
        task.executeOnExecutor(Executors.newCachedThreadPool(), type);


    }

    /**
     * Sends a camera its language code, the current UTC time in seconds, the raw time zone offset
     * in seconds and the battery type. Example: a German locale gives code 2, and a raw offset of
     * 3,600,000 ms gives 3600.
     */
    private void toConfigLangTime(int lineId) {
        String language = Locale.getDefault().getLanguage();
        TimeZone tz = TimeZone.getDefault();
        ECDevInfoParam devInfoParam = new ECDevInfoParam();
        // Language codes: zh is 1, de is 2 and every other language 0.
        if (language.equals("zh")) {
            devInfoParam.setLangCode(1);

        } else if (language.equals("de")) {
            devInfoParam.setLangCode(2);

        } else {
            devInfoParam.setLangCode(0);
        }

        // Seconds since the epoch, cast to int.
        devInfoParam.setUtcTimeSec((int) (Calendar.getInstance().getTimeInMillis() / 1000));
        devInfoParam.setTimeZone(tz.getRawOffset() / 1000);
        devInfoParam.setBatType(mBatType);
        InitDevInfoSetCommand cmd = new InitDevInfoSetCommand(lineId, devInfoParam);
        ECCommander.getInstance().send(cmd);
    }

    /**
     * Reconnect used by the retry branch of ECTerminateTask; it runs on the main thread and,
     * unlike toConnecDevice, neither checks isConnecting nor pauses.
     */
    private void toConnectStationOrCamDoor() {
        if (mDevType == 14) {
            mLineId = mStationPeerConnector.start(mUid, mDevicePassword);
        } else {
            mLineId = mECPeerConnector.start(mUid, mDevicePassword);
        }
    }

    /**
     * Result of the camera settings command. Both outcomes log the line out with
     * TERMINATE_TYPE_SUCCESSED, which does nothing after the logout, then post success, which
     * leads to the next step, or failure, which leads to the retry dialog.
     */
    private class InitDevInfoSetCommand extends ECDevInfoSetCommand {
        InitDevInfoSetCommand(int lineId, ECDevInfoParam param) {
            super(lineId, param);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoSetCommand command, ECDevInfoParam outParam) {
            terminateConnection(mLineId, TERMINATE_TYPE_SUCCESSED);
            mHandler.sendEmptyMessage(MSG_ID_CONFIG_NETWORK_SUCCESS);
        }

        @Override
        protected void onCommandFail(int errorId) {
            terminateConnection(mLineId, TERMINATE_TYPE_SUCCESSED);
            mHandler.sendEmptyMessage(MSG_ID_CONFIG_NETWORK_FAIL);
        }
    }

    /**
     * Result of the station's device list request; the list travels to handleMsg as JSON in
     * msg.obj.
     */
    private class GetDevListCommand extends ESGetDevListCommand {
        public GetDevListCommand(int lineId, ESDevListParam devListParam) {
            super(lineId, devListParam);
        }
        @Override
        protected void onCommandSuccess(ESGetDevListCommand command, ESDevListParam param) {
            terminateConnection(mLineId, TERMINATE_TYPE_SUCCESSED);
            Log.d("LinkBell", (param.getDevList() == null ? 0 : param.getDevList().size()) + "---ESDevListParam");
            List<ESDevListParam.ESDevListInfo> devList = param.getDevList();
            String jsonArray = "";
            // A null or empty list leaves the JSON as an empty string, which is still passed on as
            // PairedDevList.
            if (devList != null&&param.getDevList().size()>0) {
                Log.d("TAN","开始解析json");
                Gson gson = new Gson();
                try {
                    // If serialization throws, the empty string is kept and the success message is
                    // still posted.
                    jsonArray = gson.toJson(devList);
                    Log.d("TAN","json"+jsonArray);
                } catch (Exception e) {
                    Log.d("TAN",e.getMessage());
                }
            }
            Message message = mHandler.obtainMessage();
            message.obj = jsonArray;
            message.what = MSG_ID_CONFIG_NETWORK_SUCCESS;
            mHandler.sendMessage(message);
        }

        @Override
        protected void onCommandFail(int errorCode) {
            // A failed list request logs out and shows the same retry dialog as a timeout.
            terminateConnection(mLineId, TERMINATE_TYPE_SUCCESSED);
            mHandler.sendEmptyMessage(MSG_ID_CONFIG_NETWORK_FAIL);
        }

    }

    /**
     * Logs a line out in doInBackground, then on the main thread clears mLineId and carries out
     * the terminate type.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void>
    {
        /**
         * Line handle captured when the task is made, so a later change of mLineId does not alter
         * which line is logged out.
         */
        private int mHandle = -1;
        /**
         * Set from the single execute argument in doInBackground and read in onPostExecute.
         */
        private int mType = TERMINATE_TYPE_FINISH;

        public ECTerminateTask(int handle)
        {
            mHandle = handle;
        }

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected Void doInBackground(Integer... params)
        {
            mType = params[0].intValue();
            Log.d("LinkBell", "start logout, handle:" + mHandle);
            int ret;
            // Stations and cameras use separate logout calls, chosen by mDevType.
            if(mDevType == 14) {
                ret = EasyCamApi.getInstance().logoutStation(mHandle);
            } else {
                ret = EasyCamApi.getInstance().logOut(mHandle);
            }
            Log.d("LinkBell", "logout complete, return = " + ret + ", handle = " + mHandle);
            return null;
        }

        @Override
        protected void onPostExecute(Void v)
        {
            // Clearing the line lets toConnecDevice open a new one and keeps onDestroy and the
            // timeout handler from logging out again.
            mLineId = -1;
            Log.e("TAN", "onPostExecute--mType：" + mType);
            switch (mType) {
                // Cancel from the confirm dialog: open the completion activity.
                case TERMINATE_TYPE_FINISH:
                    Class<?> devAddCompleteActivity = LinkBellSdk.getInstance().getDevAddCompleteActivityCls();
                    Intent intent = new Intent(AddDeviceStep2_4Activity.this, devAddCompleteActivity);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    break;

                // A retry connects again unless the flow was interrupted meanwhile.
                case TERMINATE_TYPE_RETRY:
                    if (!mIsInterrupt) {
                        toConnectStationOrCamDoor();
                    }
                    break;

                // Nothing to do here, since the command callbacks post their own success or
                // failure message.
                case TERMINATE_TYPE_SUCCESSED:
                    break;

                case TERMINATE_TYPE_AUTH_FAIL:
                    // Wrong password: stop the countdown so no timeout dialog follows, then show a
                    // dialog that cannot be cancelled and whose OK ends this step.
                    stopConnectTimer();
                    if (!AddDeviceStep2_4Activity.this.isFinishing()) {
                        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(AddDeviceStep2_4Activity.this);
                        builder.setTitle(R.string.add_device_step2_2_auth_fail_title);
                        builder.setMessage(R.string.add_device_step2_2_auth_fail_msg);
                        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                        CustomAlertDialog dialog = builder.create();
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                    break;

                // The failure and destroy paths show their own UI elsewhere, so only mLineId is
                // cleared.
                case TERMINATE_TYPE_FAIL:
                    break;
            }
        }
    }


    /**
     * Stops the station config started by toConnecDevice, under the same condition it was started:
     * a type 14 device with Wi-Fi setup.
     */
    private void toStopStationConfig() {
        if (mDevType == 14 && mNeedNetConfig) {
            Log.e("LinkBell", "stop station success");
            EasyCamApi.getInstance().stopStationConfig();
        }
    }

    /**
     * Runs on the main thread for each message sent to mHandler.
     */
    public void handleMsg(Message msg) {
        switch (msg.what) {
            case MSG_ID_UPDATE_REMAIN_TIME:
                // Example: with 12300 ms left the label shows "12 s" and progress is (40000 -
                // 12300) / 1000 = 27 elapsed seconds.
                int waitSec = (40000 - mRemainMSecs) / 1000;
                String remainSecLabel = (mRemainMSecs / 1000) + " s";
                if (mRemainMSecs / 1000 >= 0) {
                    mCircleProgressView.setLabelText(remainSecLabel);
                    mCircleProgressView.setProgress(waitSec);
                    mCircleProgressView.showAppendAnimation(waitSec);
                }

                break;

            case MSG_ID_CONFIG_NETWORK_FAIL:
            // Timeout and failed setup share one path: stop the countdown and station config, log
            // out any open line, block further retries and ask the user.
            case MSG_ID_TIMEOUT: {
                stopConnectTimer();
                toStopStationConfig();
                if (mLineId != -1) {
                    terminateConnection(mLineId, TERMINATE_TYPE_FAIL);
                }
                mIsInterrupt = true;
                mTextConnecting1.setVisibility(View.GONE);

                if (!isFinishing()) {
                    View dialogView = LayoutInflater.from(AddDeviceStep2_4Activity.this).inflate(R.layout.custom_alert_dialog, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(AddDeviceStep2_4Activity.this, R.style.custom_dialog_style);
                    builder.setView(dialogView);
                    final AlertDialog dialog = builder.show();
                    Button cancelBtn = dialogView.findViewById(R.id.cancel_btn);
                    Button neutralBtn = dialogView.findViewById(R.id.neutral_btn);
                    neutralBtn.setVisibility(View.GONE);
                    cancelBtn.setText(getString(R.string.btn_cancel));
                    // Cancel leaves for the completion activity.
                    cancelBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            Class<?> devAddCompleteActivity = LinkBellSdk.getInstance().getDevAddCompleteActivityCls();
                            Intent intent = new Intent(AddDeviceStep2_4Activity.this, devAddCompleteActivity);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    });
                    Button confirmBtn = dialogView.findViewById(R.id.confirm_btn);
                    confirmBtn.setText(getString(R.string.btn_retry));
                    // Retry resets the automatic retry count and restarts the countdown and the
                    // connection; mIsInterrupt stays true.
                    confirmBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            mConnectRetryCnt = 0;
                            startConnectTimer();
                            toConnecDevice();
                        }
                    });

                    TextView alertTv = dialogView.findViewById(R.id.title);
                    TextView alertMsgTv = dialogView.findViewById(R.id.message);
                    String failReason = getString(R.string.add_device_step2_2_wifi_setup_fail_reason_6);
                    alertTv.setText(R.string.add_device_step2_2_wifi_setup_fail_title);
                    alertMsgTv.setText(String.format(Locale.getDefault(), getString(R.string.add_device_step2_2_wifi_setup_fail_message), failReason));
                    // Neither back nor a tap outside closes it, so the user must choose.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();

                }
                break;
            }


            case MSG_ID_CONFIG_NETWORK_SUCCESS: {
                // A station stops its config broadcast once its device list has arrived.
                if (mDevType == 14 && mNeedNetConfig) {
                    Log.e("LinkBell", "stop station broadcast");
                    EasyCamApi.getInstance().stopStationConfig();
                }

                if (mLockId == null) {
                    mLockId = "";
                }
                Log.d("LinkBell", "Config network success");
                // The countdown is stopped before leaving, so no timeout dialog follows on this
                // screen.
                stopConnectTimer();
                Intent intent = new Intent(AddDeviceStep2_4Activity.this, AddDeviceStep3_2Activity.class);
                intent.putExtra("UID", mUid);
                // The next step receives the fixed user name admin together with the device
                // password, token and type.
                intent.putExtra("USERNAME", "admin");
                intent.putExtra("PASSWORD", mDevicePassword);
                intent.putExtra("LOCK_ID", mLockId);
                intent.putExtra("NOTIFICATION_TOKEN", mNotificationToken);
                intent.putExtra("DEV_TYPE", mDevType);
                // Only a station's success message carries the JSON list; camera success messages
                // are sent without one.
                if (mDevType == 14) {
                    intent.putExtra("PairedDevList", (String) msg.obj);
                }

                startActivity(intent);

                break;
            }

            case MSG_ID_CONFIG_NETWORK_PROMOPT2:
                if (mNeedNetConfig) {
                    if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ZJT)) {
                        mTextConnecting1.setText(R.string.add_device_step2_2_prompt1_2_zjt);
                    } else {
                        mTextConnecting1.setText(R.string.add_device_step2_2_prompt1_2);
                    }
                } else {
                    mTextConnecting1.setText(R.string.add_device_step2_2_prompt1_3);
                }
                break;
            // AP mode with the phone already on the device's network: hide the scanning dialog and
            // start AP config, whose result is not checked.
            case AddDeviceStep2_4Activity.MSG_ID_CONNECT_TO_AP_SUCCESS:
                mScanningDialog.dismiss();
                mTextConnecting1.setVisibility(View.VISIBLE);
                startSetupWifi();
                break;
            // Two plays finished: hide the volume warning, allow another play and enable the next
            // button at full opacity.
            case MSG_ID_SPEND_VOICE_END:
                mLayoutAudioVolAlertBottomSheet.setVisibility(View.GONE);
                mRlSpendVoice.setClickable(true);
                tx_action.setText(R.string.click_spend_voice_title);
                // The description depends first on the vendor, then on the light colour hint
                // chosen in onCreate.
                if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
                    mRemainSecText.setText(R.string.spend_voice_yieye_Describe_green);
                } else {
                    if (not_blinking.getText().toString().equals(getString(R.string.dialog_green_ray_not_bright_title)))
                        mRemainSecText.setText(R.string.spend_voice_Describe_green);
                    else
                        mRemainSecText.setText(R.string.spend_voice_Describe);
                }
                mBtnNext.setClickable(true);
                mBtnNext.setEnabled(true);
                mBtnNext.getBackground().setAlpha(255);
                mSoundWaveView.setVisibility(View.GONE);
                break;
        }


    }

    /**
     * As a static class it holds no hidden reference to the activity; only the weak reference ties
     * it to the activity, and every message is forwarded to handleMsg.
     */
    private static class MyHandler extends Handler {
        // WeakReference to the outer class's instance.
        private WeakReference<AddDeviceStep2_4Activity> reference;

        public MyHandler(AddDeviceStep2_4Activity activity) {
            this.reference = new WeakReference<AddDeviceStep2_4Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            reference.get().handleMsg(msg);
        }
    }

}
