/*
 * Shows a live stream from a doorbell camera and lets the user talk to the device, record, take
 * snapshots, open locks and run test-tool actions. Device types 768 to 772 connect through
 * StationPeerConnector; all other types connect directly through EasyCamPeerConnector. On success,
 * AVReceivedCallback puts video and audio frames into two bounded queues, and a worker thread
 * drains each one: video goes to a hardware or software H.264 decoder and then the StreamView, and
 * PCM audio goes to an AudioTrack and the echo canceller. A separate thread reads the microphone
 * and sends cleaned audio as talk data while the microphone is unmuted. Device commands go through
 * ECCommander as subclasses whose callbacks update the UI. State shared across threads includes
 * mHandle (-1 while there is no session), the mute flags, and the MP4 recorder, which is guarded
 * by mMP4RecorderSyncObj.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.rallaria.audio_process.Apm;
import com.rallaria.easycamsdk.AACDecoder;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ECDevInfoGetCommand;
import com.rallaria.easycamsdk.ECDevInfoParam;
import com.rallaria.easycamsdk.ECDevInfoSetCommand;
import com.rallaria.easycamsdk.ECFWUpgradeCommand;
import com.rallaria.easycamsdk.ECFWUpgradeParam;
import com.rallaria.easycamsdk.ECFactoryDataParam;
import com.rallaria.easycamsdk.ECFactoryDataSetCommand;
import com.rallaria.easycamsdk.ECGetPIRInfoCommand;
import com.rallaria.easycamsdk.ECOpenLockCommand;
import com.rallaria.easycamsdk.ECOpenLockParam;
import com.rallaria.easycamsdk.ECPIRInfoParam;
import com.rallaria.easycamsdk.ECPeerConnector;
import com.rallaria.easycamsdk.ECSdFormatCommand;
import com.rallaria.easycamsdk.ECSdFormatParam;
import com.rallaria.easycamsdk.ECTalkControlCommand;
import com.rallaria.easycamsdk.ECTalkControlParam;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easyrecord.EasyRecord;
import com.rallaria.linkbell.sdk.AppConstants;
import com.rallaria.linkbell.sdk.LinkBellApplication;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.decoder.H264Decoder;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.BroastAddr;
import com.rallaria.linkbell.sdk.util.CircleProgressView;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.ECAudioFrameQueue;
import com.rallaria.linkbell.sdk.util.ECVideoFrameQueue;
import com.rallaria.linkbell.sdk.util.FileCache;
import com.rallaria.linkbell.sdk.util.ImageFileCache;
import com.rallaria.linkbell.sdk.util.Paths;
import com.rallaria.linkbell.sdk.util.SdkVersionUtils;
import com.rallaria.linkbell.sdk.util.SnapshotTask;
import com.rallaria.linkbell.sdk.util.Utility;
import com.rallaria.linkbell.sdk.widget.BatteryView;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.PasswordErrorAlertDialog;
import com.rallaria.linkbell.sdk.widget.StreamView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Use the {@link VideoFragmentLiteOS#newInstance} factory method to
 * create an instance of this fragment.
 */
public class VideoFragmentLiteOS extends Fragment{
    // the fragment initialization parameters
    private static final String ARG_DEVNAME = "DEV_NAME";
    /**
     * Bundle keys written by newInstance and read back in onCreate, so the fragment gets the same
     * device identity if the framework recreates it.
     */
    private static final String ARG_UID = "UID";
    private static final String ARG_USERNAME = "USERNAME";
    private static final String ARG_PASSEORD = "PASSWORD";
    private static final String ARG_LOCKID = "LOCKID";
    private static final String ARG_MSGTOKEN = "MSGTOKEN";
    private static final String ARG_DEVTYPE = "DEVTYPE";
    private static final String ARG_PRODUCTNAME = "PRODUCTNAME";
    private static final String ARG_MODELNAME = "MODELNAME";
    private static final String ARG_MAC = "MAC";
    private static final String ARG_SN = "SN";
    /**
     * Capacity of the live video queue. When add fails with IllegalStateException,
     * receiveVideoStream logs the event and drops that frame.
     */
    private final int LIVE_VIDEO_FRAME_BUF_SIZE = 60;
    /**
     * Capacity of the live audio queue. As with video, a failed add drops the incoming frame and
     * does not block the SDK callback thread.
     */
    private final int LIVE_AUDIO_FRAME_BUF_SIZE = 255;
    private String mDevName;
    private String mUid;
    private String mUserName;
    private String mPassword;
    private String mLockId;
    private String mMsgToken;
    /**
     * Device type code from the arguments. The range 768 to 772 selects the station path: station
     * connect and logout, thumbnails named by station SN, devType 14 in the database, and no
     * firmware version report to the listener.
     */
    private int mDevType;
    /**
     * Defaults are replaced in onCreate by whatever the arguments hold, which can be null. That is
     * why the model name is null-checked before it decides whether the lock row is shown.
     */
    private String mProductName = "";
    private String mModelName = "";
    private String mStationMac;
    private String mStationSn;

    /**
     * Handler message codes, numbered 0 to 9 in sequence and dispatched by handleMsg. Adding a
     * code means adding a case there, or the message is ignored by the default branch.
     */
    private static final int MSG_ID_UPDATE_OSD = 0;
    private static final int MSG_ID_START_MIC = MSG_ID_UPDATE_OSD + 1;
    private static final int MSG_ID_RECONNECT = MSG_ID_START_MIC + 1;
    private static final int MSG_ID_DOOR_UNLOCK_SUCCESS = MSG_ID_RECONNECT + 1;
    private static final int MSG_ID_DOOR_UNLOCK_FAIL = MSG_ID_DOOR_UNLOCK_SUCCESS + 1;
    private static final int MSG_ID_GET_THUMBNAIL = MSG_ID_DOOR_UNLOCK_FAIL + 1;
    private static final int MSG_ID_UPDATE_WIFI_QUALITY = MSG_ID_GET_THUMBNAIL + 1;
    private static final int MSG_ID_START_GET_FW_VER = MSG_ID_UPDATE_WIFI_QUALITY + 1;
    private static final int MSG_ID_SYNC_TIME = MSG_ID_START_GET_FW_VER + 1;
    private static final int MSG_ID_UPDATE_SUBSCRIPTION_TIME = MSG_ID_SYNC_TIME + 1;

    /**
     * Chooses what ECTerminateTask.onPostExecute does after logout. FINISH closes the activity,
     * END_CALL hides both the loading view and the refresh button, and FAIL hides loading and
     * shows refresh unless mNeedFinish is set. DO_NOTHING matches none of the branches, so it
     * leaves the UI as it is.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_END_CALL = TERMINATE_TYPE_FINISH + 1;
    private static final int TERMINATE_TYPE_FAIL = TERMINATE_TYPE_END_CALL + 1;
    private static final int TERMINATE_TYPE_DO_NOTHING = TERMINATE_TYPE_FAIL + 1;

    /**
     * Charging state from the connect result, -1 until then. The battery view treats only the
     * value 1 as charging.
     */
    private int mIsCharging = -1;
    private int mbatPercent = 0;

    /**
     * Session handle returned by the connector's start. Almost every device action checks that it
     * is >= 0. ECTerminateTask resets it to -1 once logout has finished.
     */
    private int mHandle = -1;
    /**
     * True from ECTerminateTask.onPreExecute until onPostExecute. While set, onStop does not start
     * a second termination, the record thread stops sending talk data, and onConnectFail leaves
     * the refresh text alone.
     */
    private boolean mIsTerminating = false;
    /**
     * Set when the user chooses to leave (back, end call, back button). It keeps the refresh
     * button hidden after a failed termination so it does not flash before the activity closes.
     */
    private boolean mNeedFinish = false;
    private int mNeedSubscribeMessage = 0;
    /**
     * True while the QR scan activity for UID burning is in front, so onStop keeps the connection
     * open. onActivityResult clears it.
     */
    private boolean mIsForBurnUid = false;

    /**
     * TF card sizes in MB, taken from the device-info reply and shown by showSdCardFormatDlg. They
     * stay 0 until that reply arrives.
     */
    private int mTFCardTotalMB;
    private int mTFCardFreeMB;
    /**
     * Firmware version code from the device-info reply, sent in the upgrade check query. It is 0
     * if the check runs before the reply.
     */
    private int mVersionCode;

    private View mViewSeperator;
    private RelativeLayout mLoadingLayout;
    private Button mRefreshButton;
    private RelativeLayout mLayoutLandScapeTopOperationBar;
    private ImageButton mBtnExitFullScreen;
    private TextView mDevNameLandScape;
    private ImageButton mBtnEnterFullScreen;
    private Button mBtnRecord;
    private Button mBtnRecordLand;
    private LinearLayout mLayoutEndCall;
    private LinearLayout mLayoutEndCallLand;
    private Button mBtnEndCall;
    private Button mBtnEndCallLand;
    private LinearLayout mLayoutAudio;
    private LinearLayout mLayoutAudioLand;
    private Button mBtnAudio;
    private Button mBtnAudioLand;
    private Button mBtnSnap;
    private Button mBtnSnapLand;
    private RelativeLayout mLayoutTalk;
    private LinearLayout mLayoutTalkYLT;
    private RelativeLayout mLayoutTalkLand;
    private Button mBtnTalk;
    private Button mBtnTalkYLT;
    private Button mBtnTalkLand;
    private LinearLayout mLayoutOpenLock;
    private LinearLayout mLayoutOpenLockLand1;
    private LinearLayout mLayoutOpenLockLand2;
    private Button mBtnOpenLock1;
    private Button mBtnOpenLock2;
    private Button mBtnOpenLock1Land;
    private Button mBtnOpenLock2Land;
    private TextView mTextDevName;
    private TextView mTextBitrate;
    private TextView mTextFps;
    private ImageView mIconWifiQuality;
    private BatteryView mBatteryView;
    private TextView mTextRecordTime;
    private LinearLayout mLayoutTestTool;
    private Button mBtnBurnUid;
    private Button mBtnTFInfo;
    private Button mBtnFWUpgrade;
    private Button mBtnSleepNow;
    private RelativeLayout mLayoutTitleBar;
    private RelativeLayout mPlayerContainer;
    private FrameLayout mStreamViewerContainer;
    private LinearLayout mPlayerControlPortrait;
    private LinearLayout mPlayerControlLandScape;
    private RelativeLayout mLayoutVideoOsd;
    private LinearLayout mLayoutDevNameBg;
    private CircleProgressView mTalkCircleProgressView;
    private CircleProgressView mLandTalkCircleProgressView;
    private ImageButton mBtnBack;

    /**
     * Host activity set in onAttach. Receives COMMAND_ID_SAVE_FW_VER with the device-info
     * parameters.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Integer.MIN_VALUE in onCreate marks the payload types as unknown. Each queue's onTake
     * overwrites its value once, from the first frame it takes.
     */
    private int mVideoPayloadType;
    private int mAudioPayloadType;
    private EasyCamPeerConnector mECPeerConnector;
    private StationPeerConnector mStationPeerConnector;
    private ProgressDialog mProgressDialog;
    private StreamView mStreamViewer;

    /**
     * Size of the direct buffer each video frame is copied into: 512 * 1024 = 524288 bytes.
     * ByteBuffer.put on a larger frame throws BufferOverflowException, so frames must fit.
     */
    private final int MAX_VIDEO_FRAME_SIZE = 512 * 1024;
    /**
     * Bytes received from both queues since the last OSD tick. Example: 125000 bytes in one second
     * shows as 125000 * 8 / 1000 = 1000 kbps, after which the count resets to 0.
     */
    private int mReceivedStreamSize = 0;
    /**
     * Video frames counted since the last OSD tick, which makes the displayed value frames per
     * second. Frames skipped while waiting for an IDR are counted too.
     */
    private int mVideoFps = 0;
    /**
     * Link quality from the low 16 bits of the frame's quality field. It is -1 until a frame
     * carries a non-zero value; while it is -1 the Wi-Fi icon is never updated.
     */
    private int mWifiQuality = -1;
    private AVReceivedCallback mAVReceivedCallback;
    private EasyCamApi mEasyCamApi;
    /**
     * Created here, initialized in onCreate, and deinitialized and set to null in onDestroy under
     * mMP4RecorderSyncObj. That is why writers null-check it inside the lock.
     */
    private EasyRecord mMP4Recorder = new EasyRecord();
    private int mVideoFrameRate;
    private int mVideoWidth;
    private int mVideoHeight;
    private boolean mIsRecording = false;
    /**
     * Guards mMP4Recorder and mIsRecording. The UI thread opens and closes the file while both
     * queue threads write samples into it.
     */
    private final Object mMP4RecorderSyncObj = new Object();
    /**
     * Output buffer for one AAC-encoded frame, copied into a direct buffer before it is handed to
     * the recorder.
     */
    private byte[] mAACBuf = new byte[4096];

    /**
     * Guards mApm between the playback path, which feeds render audio, and onDestroy, which closes
     * it and sets it to null.
     */
    private final Object mApmSyncObj = new Object();
    private Apm mApm;
    private int mAudioSampleRate;
    private int mAudioChannelCount;
    private H264Decoder mH264Decoder;
    /**
     * Counter sent with each talk packet and incremented after every send, so packets go out
     * numbered 0, 1, 2 and so on.
     */
    private int mSequence = 0;
    private ByteBuffer mH264ByteBuffer;
    private ByteBuffer mRGBByteBuffer;
    /**
     * When true, processPCMAudioData still consumes buffered audio but neither plays it nor passes
     * it to the echo canceller. It is toggled by the audio buttons and forced on for some device
     * types.
     */
    private boolean mIsPlaybackMute = false;
    /**
     * Starts true, so the capture thread reads but sends nothing. It changes only when a talk
     * command reply sets it to the inverse of the enable flag.
     */
    private boolean mIsMicrophoneMute = true;
    private boolean mIsAudioRecordThreadRun;
    private Thread mAudioRecordThread;
    private Toast mSnapShotToast;

    /**
     * Command code passed to OnFragmentInteractionListener together with the ECDevInfoParam from a
     * successful device-info reply.
     */
    public static final int COMMAND_ID_SAVE_FW_VER = 0;

    private ScaleGestureDetector mScaleGestureDetector;
    private float mLastX;
    private float mLastY;
    /**
     * 0 means portrait with the portrait controls; 1 means full-screen landscape. Back handling
     * and tap gestures branch on it.
     */
    private int dispMode = 0;
    /**
     * Pointer count seen on the previous touch event. A change re-anchors mLastX and mLastY, so
     * adding or lifting a finger does not jump the video.
     */
    private int lastPointerCount = 0;
    private FileCache mThumbnailCache;
    private DoorbellPressedBroadcastReceiver mDoorbellPressedBCastReceiver;
    private File mRecordFile;

    /**
     * Runs each message on the handler's looper thread, so timers, worker threads and SDK
     * callbacks can trigger UI work safely. Most cases first check getActivity() so nothing
     * touches views after detach.
     */
    public void handleMsg(Message msg) {
        int what = msg.what;

        switch (what) {
            case MSG_ID_UPDATE_OSD:
                if (getActivity() != null) {
                    // Integer bitrate in kilobits: bytes * 8 / 1000. Resetting both counters after
                    // display makes each tick cover one interval of the 1000 ms timer.
                    mTextBitrate.setText(String.format(Locale.getDefault(), "%dkbps", (mReceivedStreamSize * 8) / 1000));
                    mTextFps.setText(String.format(Locale.getDefault(), "%dfps", mVideoFps));
                    mReceivedStreamSize = 0;
                    mVideoFps = 0;
                }
                break;
            case MSG_ID_START_MIC: {
                Log.d("LinkBell", "Start MIC");
                if (getActivity() != null) {
                    onMicEnabled(true, false);
                }
                break;
            }
            case MSG_ID_RECONNECT:
                if (getActivity() != null) {
                    // Reconnect shows the loading view and unpauses the viewer, but opens a new
                    // session only when mHandle < 0. After a password retry, that holds once the
                    // earlier termination has finished.
                    mRefreshButton.setVisibility(View.GONE);
                    mLoadingLayout.setVisibility(View.VISIBLE);
                    mStreamViewer.setPause(false);
                    if (mHandle < 0) {
                        startConnectToDevice();
                    }
                }
                break;
            case MSG_ID_DOOR_UNLOCK_SUCCESS: {
                if (getActivity() != null) {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }

                    Toast.makeText(getActivity(), getString(R.string.door_unlock_success), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case MSG_ID_DOOR_UNLOCK_FAIL: {
                if (getActivity() != null) {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }

                    Toast.makeText(getActivity(), getString(R.string.door_unlock_fail), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case MSG_ID_GET_THUMBNAIL: {
                if (getActivity() != null && mStreamViewer != null) {
                    // Grabs the current frame at 1280x720 into the thumbnail cache. The name is
                    // Thumbnail_<station SN>_large for types 768 to 772 and Thumbnail_<UID>_large
                    // otherwise.
                    Bitmap bitmap = mStreamViewer.getImage(1280, 720);
                    if (bitmap != null && mThumbnailCache != null) {
                        if (mDevType >= 768 && mDevType <= 772) {
                            mThumbnailCache.saveBitmap(bitmap, "Thumbnail_" + mStationSn + "_large", false);
                        }else {
                            mThumbnailCache.saveBitmap(bitmap, "Thumbnail_" + mUid + "_large", false);
                        }
                    }
                }
                break;
            }
            case MSG_ID_UPDATE_WIFI_QUALITY: {
                if (getActivity() != null && mWifiQuality != -1) {
                    mIconWifiQuality.setVisibility(View.VISIBLE);
                    // Maps quality to five icons: 90 and above gives wifi_4, 80 to 89 wifi_3, 60
                    // to 79 wifi_2, 50 to 59 wifi_1, and anything lower wifi_0. Example: 85 gives
                    // ic_wifi_3.
                    if (mWifiQuality >= 90) {
                        mIconWifiQuality.setImageResource(R.drawable.ic_wifi_4);
                    } else if (mWifiQuality >= 80) {
                        mIconWifiQuality.setImageResource(R.drawable.ic_wifi_3);
                    } else if (mWifiQuality >= 60) {
                        mIconWifiQuality.setImageResource(R.drawable.ic_wifi_2);
                    } else if(mWifiQuality >= 50) {
                        mIconWifiQuality.setImageResource(R.drawable.ic_wifi_1);
                    } else {
                        mIconWifiQuality.setImageResource(R.drawable.ic_wifi_0);
                    }
                }
            }
            break;

            case MSG_ID_START_GET_FW_VER:{
                if (getActivity() != null) {
                    // Asks the device for its info. The reply handler in EasyCamDevInfoGetCommand
                    // fills in the battery, TF sizes and firmware version, and enables the upgrade
                    // and TF buttons.
                    ECDevInfoGetCommand command = new EasyCamDevInfoGetCommand(mHandle, new ECDevInfoParam());
                    ECCommander.getInstance().send(command);
                }
                break;
            }

            case MSG_ID_SYNC_TIME: {
                // Only posted from the device-info success path in LAN test mode. It sends
                // language, clock and time zone to the device and ignores the reply.
                ECDevInfoParam ecDevInfoParam = new ECDevInfoParam();
                String language = Locale.getDefault().getLanguage();
                TimeZone timeZone = TimeZone.getDefault();
                // device language codes: 0 English, 1 Chinese, 2 German, 3 French, 4 Hebrew
                switch (language) {
                    case "fr":
                        ecDevInfoParam.setLangCode(3);
                        break;
                    case "iw":
                        ecDevInfoParam.setLangCode(4);
                        break;
                    case "de":
                        ecDevInfoParam.setLangCode(2);
                        break;
                    case "zh":
                        ecDevInfoParam.setLangCode(1);
                        break;
                    default:
                        ecDevInfoParam.setLangCode(0);
                        break;
                }

                // Current UTC time in whole seconds, narrowed to int for the device parameter.
                ecDevInfoParam.setUtcTimeSec((int) (Calendar.getInstance().getTimeInMillis() / 1000));
                // Raw offset in seconds, without daylight saving. For example, UTC+8 gives
                // 28800000 ms / 1000 = 28800.
                ecDevInfoParam.setTimeZone(timeZone.getRawOffset() / 1000);

                DevInfoSetCommand command = new DevInfoSetCommand(mHandle, ecDevInfoParam);
                ECCommander.getInstance().send(command);

                break;
            }

            case MSG_ID_UPDATE_SUBSCRIPTION_TIME: {
                // a failed push subscription leaves the live view running
                if (getActivity() != null) {
                    ActivtyUtil.openToast(getActivity(), getString(R.string.doorbell_main_do_not_disturb_mode_disable_failed));
                }
                break;
            }

            default:
                break;
        }

    }

    /**
     * Holds the fragment through a WeakReference, so queued messages do not keep it reachable on
     * their own.
     */
    private static class MyHandler extends Handler {
        private WeakReference<VideoFragmentLiteOS> reference;

        MyHandler(VideoFragmentLiteOS reference) {
            this.reference = new WeakReference<>(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            reference.get().handleMsg(msg);
        }
    }

    /**
     * Built during field initialization, so the Handler binds to the looper of the thread that
     * constructs the fragment.
     */
    private MyHandler mHandler = new MyHandler(this);

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment VideoFragmentLiteOS.
     */
    public static VideoFragmentLiteOS newInstance(String devname, String uid, String username, String password, String lockId, int devType, String msgToken, String productName, String modelName, String stationMac, String stationSn) {
        // Packs every argument into the fragment's Bundle rather than into fields, so a fragment
        // the framework rebuilds reads the same values in onCreate.
        VideoFragmentLiteOS fragment = new VideoFragmentLiteOS();
        Bundle args = new Bundle();
        args.putString(ARG_DEVNAME, devname);
        args.putString(ARG_UID, uid);
        args.putString(ARG_USERNAME, username);
        args.putString(ARG_PASSEORD, password);
        args.putString(ARG_LOCKID, lockId);
        args.putInt(ARG_DEVTYPE, devType);
        args.putString(ARG_MSGTOKEN, msgToken);
        args.putString(ARG_PRODUCTNAME, productName);
        args.putString(ARG_MODELNAME, modelName);
        args.putString(ARG_MAC, stationMac);
        args.putString(ARG_SN, stationSn);
        fragment.setArguments(args);
        return fragment;
    }

    public VideoFragmentLiteOS() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the arguments back. Bundle.getString returns null for missing keys, so any of
        // these strings can be null if the caller passed null.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mDevName = getArguments().getString(ARG_DEVNAME);
            mUid = getArguments().getString(ARG_UID);
            mUserName = getArguments().getString(ARG_USERNAME);
            mPassword = getArguments().getString(ARG_PASSEORD);
            mLockId = getArguments().getString(ARG_LOCKID);
            mDevType = getArguments().getInt(ARG_DEVTYPE);
            mMsgToken = getArguments().getString(ARG_MSGTOKEN);
            mProductName = getArguments().getString(ARG_PRODUCTNAME);
            mModelName = getArguments().getString(ARG_MODELNAME);
            mStationMac = getArguments().getString(ARG_MAC);
            mStationSn = getArguments().getString(ARG_SN);
            Log.d("LinkBell", "VideoFragment onCreate, uid:" + mUid + ",userName:" + mUserName + ",mStationMac:"+mStationMac+",mStationSn:"+mStationSn);
        }

        mVideoPayloadType = Integer.MIN_VALUE;
        mAudioPayloadType = Integer.MIN_VALUE;
        // The recorder must be initialized before onRecordEnabled calls createMp4File. onDestroy
        // undoes this with deInitialize.
        mMP4Recorder.initialize();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_video, container, false);
        mViewSeperator = view.findViewById(R.id.view_seperator);
        mLoadingLayout = view.findViewById(R.id.player_loading_layout);
        mRefreshButton = view.findViewById(R.id.player_fail_refresh);
        mLayoutLandScapeTopOperationBar = view.findViewById(R.id.layout_live_video_top_operation_bar);
        mBtnExitFullScreen = view.findViewById(R.id.btn_live_video_exit_full_screen);
        mDevNameLandScape = view.findViewById(R.id.tv_dev_name_landscape);
        mBtnBack = view.findViewById(R.id.btn_live_view_back);
        mBtnEnterFullScreen = view.findViewById(R.id.btn_live_video_enter_full_screen);
        mBtnRecord = view.findViewById(R.id.btn_record);
        mBtnRecordLand = view.findViewById(R.id.btn_record_land);
        mLayoutEndCall = view.findViewById(R.id.layout_end_call);
        mLayoutEndCallLand = view.findViewById(R.id.layout_end_call_land);
        mBtnEndCall = view.findViewById(R.id.btn_end_call);
        mBtnEndCallLand = view.findViewById(R.id.btn_end_call_land);
        mBtnAudio = view.findViewById(R.id.btn_audio);
        mBtnAudioLand = view.findViewById(R.id.btn_audio_land);
        mLayoutAudio = view.findViewById(R.id.layout_audio);
        mLayoutAudioLand = view.findViewById(R.id.layout_audio_land);
        mBtnSnap = view.findViewById(R.id.btn_snap);
        mBtnSnapLand = view.findViewById(R.id.btn_snap_land);
        mLayoutTalk = view.findViewById(R.id.layout_talk);
        mLayoutTalkYLT = view.findViewById(R.id.layout_talk_ylt);
        mLayoutTalkLand = view.findViewById(R.id.layout_talk_land);
        mBtnTalk = view.findViewById(R.id.btn_talk);
        mBtnTalkYLT = view.findViewById(R.id.btn_talk_ylt);
        mBtnTalkLand = view.findViewById(R.id.btn_talk_land);
        mLayoutOpenLock = view.findViewById(R.id.layout_open_lock);
        mLayoutOpenLockLand1 = view.findViewById(R.id.layout_open_lock1_land);
        mLayoutOpenLockLand2 = view.findViewById(R.id.layout_open_lock2_land);
        mBtnOpenLock1 = view.findViewById(R.id.btn_open_lock1);
        mBtnOpenLock2 = view.findViewById(R.id.btn_open_lock2);
        mBtnOpenLock1Land = view.findViewById(R.id.btn_open_lock1_land);
        mBtnOpenLock2Land = view.findViewById(R.id.btn_open_lock2_land);
        mTextDevName = view.findViewById(R.id.tv_connected_device_name);
        mTextBitrate = view.findViewById(R.id.tv_bitrate);
        mTextFps = view.findViewById(R.id.tv_video_fps);
        mIconWifiQuality = view.findViewById(R.id.iv_wifi_quality);
        mBatteryView = view.findViewById(R.id.bv_battery);
        mTextRecordTime = view.findViewById(R.id.tv_record_time);
        mLayoutTestTool = view.findViewById(R.id.layout_player_controller_test_tool);
        mBtnBurnUid = view.findViewById(R.id.btn_burn_uid);
        mBtnTFInfo = view.findViewById(R.id.btn_tf_info);
        mBtnFWUpgrade = view.findViewById(R.id.btn_fw_upgrade);
        mBtnSleepNow = view.findViewById(R.id.btn_sleep_now);
        mLayoutTitleBar = view.findViewById(R.id.layout_video_fragment_title_bar);
        mPlayerContainer = view.findViewById(R.id.layout_player_container);
        mStreamViewerContainer = view.findViewById(R.id.layout_player);
        mPlayerControlPortrait = view.findViewById(R.id.layout_player_controller_portrait);
        mPlayerControlLandScape = view.findViewById(R.id.layout_player_controller_landscape);
        mLayoutVideoOsd = view.findViewById(R.id.layout_video_osd);
        mLayoutDevNameBg = view.findViewById(R.id.layout_connected_device_name);
        mTalkCircleProgressView = view.findViewById(R.id.btn_talk_CircleProgressView);
        mLandTalkCircleProgressView = view.findViewById(R.id.btn_talk_land_CircleProgressView);

        // File-backed thumbnail store. handleMsg writes to it and onStop checks it.
        mThumbnailCache = new FileCache(getActivity());

        // set the default display to which the operation to be perform
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)) {
            mLayoutTalk.setVisibility(View.GONE);
            mLayoutTalkYLT.setVisibility(View.VISIBLE);
            mLayoutTalkLand.setVisibility(View.VISIBLE);
            mLayoutEndCall.setVisibility(View.GONE);
            mLayoutEndCallLand.setVisibility(View.GONE);
            mLayoutAudio.setVisibility(View.VISIBLE);
            mLayoutAudioLand.setVisibility(View.VISIBLE);
            mIsPlaybackMute = false;

        } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ANGOO)){
            mLayoutOpenLock.setVisibility(View.VISIBLE);
            mLayoutOpenLockLand1.setVisibility(View.VISIBLE);
            mLayoutOpenLockLand2.setVisibility(View.VISIBLE);
            mLayoutTalkYLT.setVisibility(View.GONE);
            mLayoutTalk.setVisibility(View.VISIBLE);
            mLayoutTalkLand.setVisibility(View.VISIBLE);
            mLayoutEndCall.setVisibility(View.GONE);
            mLayoutEndCallLand.setVisibility(View.GONE);
        } else {
            mLayoutTalkYLT.setVisibility(View.GONE);
            mLayoutTalk.setVisibility(View.VISIBLE);
            mLayoutTalkLand.setVisibility(View.VISIBLE);
            mLayoutEndCall.setVisibility(View.GONE);
            mLayoutEndCallLand.setVisibility(View.GONE);
            // Models M6ProL and D1 get the lock-1 row in both orientations. The device-info reply
            // repeats this check with the model name the device reports.
            if (mModelName != null && (mModelName.equals("M6ProL") || mModelName.equals("D1"))) {
                mLayoutOpenLock.setVisibility(View.VISIBLE);
                mLayoutOpenLockLand1.setVisibility(View.VISIBLE);
            }

            if(9 == mDevType || 10 == mDevType){
                mIsPlaybackMute = true;
                mLayoutAudio.setVisibility(View.GONE);
                mLayoutAudioLand.setVisibility(View.GONE);
                mLayoutTalk.setVisibility(View.GONE);
                mLayoutTalkLand.setVisibility(View.GONE);
            }
        }

        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_TEST_TOOL)) {
            mLayoutTestTool.setVisibility(View.VISIBLE);
        } else {
            mLayoutTestTool.setVisibility(View.GONE);
        }

        // A single non-cancelable progress dialog shared by UID burning, the firmware check and SD
        // formatting. Each flow dismisses it in its own result handler.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        //Sound
        mSoundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        // Loads the shutter sound into a pool of up to 10 streams. The button handler plays it
        // just before each snapshot.
        mShutterSoundId = mSoundPool.load(getActivity(), R.raw.camera_click, 1); //Set sound source
        //Vibrator
        mVibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        mRefreshButton.setOnClickListener(mOnClickListener);
        mBtnBack.setOnClickListener(mOnClickListener);
        mBtnExitFullScreen.setOnClickListener(mOnClickListener);
        mBtnEnterFullScreen.setOnClickListener(mOnClickListener);
        mBtnRecord.setOnClickListener(mOnClickListener);
        mBtnRecordLand.setOnClickListener(mOnClickListener);
        mBtnEndCall.setOnClickListener(mOnClickListener);
        mBtnEndCallLand.setOnClickListener(mOnClickListener);
        mBtnAudio.setOnClickListener(mOnClickListener);
        mBtnAudioLand.setOnClickListener(mOnClickListener);
        mBtnSnap.setOnClickListener(mOnClickListener);
        mBtnSnapLand.setOnClickListener(mOnClickListener);
        mBtnTalk.setOnClickListener(mOnClickListener);
        mBtnTalkYLT.setOnClickListener(mOnClickListener);
        mBtnTalkLand.setOnClickListener(mOnClickListener);
        mBtnOpenLock1.setOnClickListener(mOnClickListener);
        mBtnOpenLock2.setOnClickListener(mOnClickListener);
        mBtnOpenLock1Land.setOnClickListener(mOnClickListener);
        mBtnOpenLock2Land.setOnClickListener(mOnClickListener);
        mBtnBurnUid.setOnClickListener(mOnClickListener);
        mBtnTFInfo.setOnClickListener(mOnClickListener);
        mBtnFWUpgrade.setOnClickListener(mOnClickListener);
        mBtnSleepNow.setOnClickListener(mOnClickListener);

        mBtnRecord.setEnabled(false);
        mBtnRecordLand.setEnabled(false);
        mBtnSnap.setEnabled(false);
        mBtnSnapLand.setEnabled(false);
        mBtnAudio.setEnabled(false);
        mBtnAudioLand.setEnabled(false);
        mBtnTalk.setEnabled(false);
        mBtnTalkYLT.setEnabled(false);
        mBtnTalkLand.setEnabled(false);
        mBtnBurnUid.setEnabled(false);
        mBtnTFInfo.setEnabled(false);
        mBtnFWUpgrade.setEnabled(false);
        mBtnSleepNow.setEnabled(false);

        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ANGOO)) {

            mBtnOpenLock1.setEnabled(false);
            mBtnOpenLock1Land.setEnabled(false);
            mBtnOpenLock2.setEnabled(false);
            mBtnOpenLock2Land.setEnabled(false);
        }

        // Registers for the custom action "action.doorbell_pressed". onDestroy unregisters the
        // receiver and clears the field.
        registerBrocast();

        // Posts MSG_ID_UPDATE_OSD immediately and then every 1000 ms from the timer thread. The
        // counters are therefore read and reset on the handler thread. onDestroy cancels the
        // timer.
        mOSDUpdateTimer = new Timer();
        mOSDUpdateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(MSG_ID_UPDATE_OSD);
            }
        }, 0, 1000);

        mTextDevName.setText(mDevName);
        mDevNameLandScape.setText(mDevName);
        mStreamViewer = new StreamView(getActivity(), Bitmap.Config.ARGB_8888);
        mStreamViewerContainer.addView(mStreamViewer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mStreamViewer.setVisibility(View.GONE);
        // Sends each touch to the gesture detector first and to the scale detector only when the
        // gesture detector did not consume it. It then tracks the centroid of all pointers for
        // panning.
        mStreamViewer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mGestureDetector != null) {
                    if (!mGestureDetector.onTouchEvent(event) && mScaleGestureDetector != null) {
                        mScaleGestureDetector.onTouchEvent(event);
                    }
                }

                final int pointerCount = event.getPointerCount();
                float x = 0;
                float y = 0;
                for (int i = 0; i < pointerCount; i++) {
                    x += event.getX(i);
                    y += event.getY(i);
                }
                // Centroid of all pointers. For example, fingers at (100,200) and (300,400) give
                // (200,300), so a two-finger drag pans by the motion of their midpoint.
                x = x / pointerCount;
                y = y / pointerCount;

                // mLast* is pinch gesture history value.
                // When the number of pointers has changed, it re-acquires and set the value to mLast*.
                if (pointerCount != lastPointerCount) {
                    mLastX = x;
                    mLastY = y;
                }

                lastPointerCount = pointerCount;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE: {
                        float dx = x - mLastX;
                        float dy = y - mLastY;

                        // Pans only when the centroid moved more than 5 px since the last event. A
                        // move of dx=3, dy=4 has length exactly 5 and does not pan. The anchor is
                        // updated either way, so small moves are discarded rather than added up.
                        if (Math.sqrt(dx * dx + dy * dy) > 5.0f) {
                            // Translation in surface.
                            if (mStreamViewer.enableMoveVideo()) {
                                mStreamViewer.moveVideo(dx, dy);
                            }
                        }
                        mLastX = x;
                        mLastY = y;
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        // Clearing the count makes the next touch differ from it, which re-anchors
                        // mLastX and mLastY at the new finger position.
                        lastPointerCount = 0;
                        break;
                    }
                }

                // Returning true keeps the MOVE and UP events of the same gesture coming to this
                // listener.
                return true;
            }
        });

        //create h264 decoder
        mH264Decoder = new H264Decoder(2);
        // Direct buffer reused for every frame. The software decoder and the MP4 writer both read
        // the frame bytes from it.
        mH264ByteBuffer = ByteBuffer.allocateDirect(MAX_VIDEO_FRAME_SIZE);

        try {
            // Sets up the audio processor: high-pass filter, clock drift compensation, mobile echo
            // cancellation in speakerphone mode, low noise suppression, and no voice detection. If
            // construction throws, mApm stays null and the playback path skips render processing.
            mApm = new Apm(true, true, true, false, true, true, false);
            mApm.HighPassFilter(true);
            mApm.AECClockDriftCompensation(true);
            mApm.AECMSetSuppressionLevel(Apm.AECM_RoutingMode.Speakerphone);
            mApm.AECM(true);
            mApm.NSSetLevel(Apm.NS_Level.Low);
            mApm.NS(true);
            mApm.VAD(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        /* Start audio record thread */
        mIsAudioRecordThreadRun = true;
        // The capture thread starts before any connection and runs until onDestroy clears
        // mIsAudioRecordThreadRun. Nothing is sent while the microphone is muted or there is no
        // handle.
        mAudioRecordThread = new Thread(mRecordAudioRunnable);
        mAudioRecordThread.start();

        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ZJT)) {
            mBatteryView.setVisibility(View.GONE);
        }

        mLoadingLayout.setVisibility(View.VISIBLE);

        //initialize the display mode
        int currentOrientation = getResources().getConfiguration().orientation;
        // Matches the layout to the orientation at creation. After that, onConfigurationChanged
        // switches between enterFullScreen and exitFullScreen.
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mPlayerControlPortrait.setVisibility(View.GONE);
            mPlayerControlLandScape.setVisibility(View.VISIBLE);
            mLayoutTitleBar.setVisibility(View.GONE);
            mLayoutVideoOsd.setVisibility(View.GONE);
            mLayoutLandScapeTopOperationBar.setVisibility(View.GONE);
            mTextDevName.setVisibility(View.GONE);
            mViewSeperator.setVisibility(View.GONE);
            if (mLayoutDevNameBg != null) {
                mLayoutDevNameBg.setVisibility(View.GONE);
            }
            dispMode = 1;
        } else {
            mPlayerControlPortrait.setVisibility(View.VISIBLE);
            mLayoutTitleBar.setVisibility(View.VISIBLE);
            mPlayerControlLandScape.setVisibility(View.GONE);
            mLayoutLandScapeTopOperationBar.setVisibility(View.GONE);
            mLayoutVideoOsd.setVisibility(View.VISIBLE);
            mTextDevName.setVisibility(View.VISIBLE);
            mViewSeperator.setVisibility(View.VISIBLE);
            if (mLayoutDevNameBg != null) {
                mLayoutDevNameBg.setVisibility(View.VISIBLE);
            }
            dispMode = 0;
        }

        // Both drain threads start before the connection, so frames are taken as soon as the SDK
        // delivers them. onDestroy stops and joins them.
        mVideoQueueProcess = new VideoQueueProcess("LIVE_VIDEO");
        mVideoQueueProcess.start();
        mAudioQueueProcess = new AudioQueueProcess("LIVE_AUDIO");
        mAudioQueueProcess.start();

        // Connects only when no session exists, so a view rebuilt for a fragment that still holds
        // a handle does not open a second session.
        if(mHandle < 0){
            startConnectToDevice();
        } else {
            Log.e("LinkBell","handle:"+mHandle+", no need to connect");
        }

        // Global flag set while this page is shown and cleared again in onDestroy.
        LinkBellApplication.isInVideoPage = true;

        mScaleGestureDetector = new ScaleGestureDetector(getActivity(),
                new ScaleGestureDetector.OnScaleGestureListener() {
                    // Returns false so the detector keeps accumulating the scale change instead of
                    // treating each event as handled. getScaleFactor then stays relative to the
                    // span at the start of the pinch.
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        if (mStreamViewer != null) {
                            mStreamViewer.scaleVideo(detector.getScaleFactor(),
                                    detector.getFocusX(),
                                    detector.getFocusY());
                        }
                        return false;
                    }

                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        if (mStreamViewer != null) {
                            mStreamViewer.onScaleStart(detector.getFocusX(), detector.getFocusY());
                        }
                        return true;
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {
                        if (mStreamViewer != null) {
                            mStreamViewer.onScaleEnd();
                        }
                    }
                });

        return view;
    }

    /**
     * Creates and registers the receiver with the activity. The matching unregister in onDestroy
     * needs the same activity instance.
     */
    private void registerBrocast(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.doorbell_pressed");
        mDoorbellPressedBCastReceiver = new DoorbellPressedBroadcastReceiver();
        getActivity().registerReceiver(mDoorbellPressedBCastReceiver, intentFilter);
    }

    private class DoorbellPressedBroadcastReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // Shows a toast only while attached. The ZJT build uses its own wording.
            if (getActivity() != null) {
                if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ZJT)){
                    ActivtyUtil.openToast(getActivity(), getString(R.string.SomeBodyPressedTheDoorBellZjt));
                }else {
                    ActivtyUtil.openToast(getActivity(), getString(R.string.SomeBodyPressedTheDoorBell));
                }
            }
        }
    }

    // Customize the behavior at the time of orientation change
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Buttons and back handling only request an orientation. The actual layout switch happens
        // here when the configuration change arrives.
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // landscape screen
            enterFullScreen();
        } else {
            // portrait screen
            exitFullScreen();
        }
    }

    /**
     * When changing to full screen, control the visibility of each view
     */
    private void enterFullScreen(){
        //the player view is full_parent
        dispMode = 1;
        // Casts the container's params to LinearLayout.LayoutParams, so the player container must
        // sit inside a LinearLayout. It then stretches the container to fill the parent.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mPlayerContainer.getLayoutParams();
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
        mPlayerContainer.setLayoutParams(layoutParams);
        //hidden the top operation bar
        mLayoutTitleBar.setVisibility(View.GONE);
        //hidden the bottom operation bar
        mPlayerControlPortrait.setVisibility(View.GONE);
        // Hides the portrait lock row. exitFullScreen restores it only if the landscape lock-1 row
        // is visible.
        mLayoutOpenLock.setVisibility(View.GONE);
        //show the full screen bottom operator bar
        mPlayerControlLandScape.setVisibility(View.VISIBLE);
        mLayoutLandScapeTopOperationBar.setVisibility(View.VISIBLE);
        mLayoutTestTool.setVisibility(View.GONE);

        // Drops any queued hide runnables so they cannot hide the landscape bars that were just
        // made visible.
        mHandler.removeCallbacks(hideOsdLayoutRunnable);
        mHandler.removeCallbacks(hidePlayerControlLandScapeRunnable);

        mLayoutVideoOsd.setVisibility(View.GONE);
        mTextDevName.setVisibility(View.GONE);
        mViewSeperator.setVisibility(View.GONE);
        if (mLayoutDevNameBg != null) {
            mLayoutDevNameBg.setVisibility(View.GONE);
        }

        // Lets the viewer re-fit the video to the new container size after the orientation change.
        mStreamViewer.onOrientationChanged();
    }

    /**
     * When changing to portrait mode, control the visibility of each view
     */
    private void exitFullScreen(){
        // Returns to portrait mode. The test-tool row comes back only in the test-tool build,
        // because enterFullScreen hides it in every build.
        dispMode = 0;
        //display the top operation bar
        mLayoutTitleBar.setVisibility(View.VISIBLE);
        //show the bottom operator bar
        mPlayerControlPortrait.setVisibility(View.VISIBLE);
        // the portrait lock row comes back wherever the landscape one is shown
        if (mLayoutOpenLockLand1.getVisibility() == View.VISIBLE) {
            mLayoutOpenLock.setVisibility(View.VISIBLE);
        }
        //hidden the full screen bottom operator bar
        mPlayerControlLandScape.setVisibility(View.GONE);
        mLayoutLandScapeTopOperationBar.setVisibility(View.GONE);
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_TEST_TOOL)) {
            mLayoutTestTool.setVisibility(View.VISIBLE);
        }
        mLayoutVideoOsd.setVisibility(View.VISIBLE);
        mTextDevName.setVisibility(View.VISIBLE);
        mViewSeperator.setVisibility(View.VISIBLE);
        if (mLayoutDevNameBg != null) {
            mLayoutDevNameBg.setVisibility(View.VISIBLE);
        }
        mStreamViewer.onOrientationChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the result of the UID burn scan, request code 1111. The flag is cleared first,
        // so the next onStop tears the connection down again.
        mIsForBurnUid = false;
        if (requestCode == 1111) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getExtras() != null) {
                    String uid = data.getExtras().getString("UID");
                    Log.d("LinkBell", "Burn UID:" + uid);
                    SharedPreferences preferences = getActivity().getSharedPreferences("TEST_TOOL", Context.MODE_PRIVATE);
                    String filePath = preferences.getString("UID_BURN_FILE_PATH", "");
                    // Without a configured burn file, it shows a toast and stops before reading
                    // anything.
                    if (filePath.length() == 0) {
                        ActivtyUtil.openToast(getContext(), "请先设置UID烧录文件");
                        return;
                    }

                    /*
                     * 文件格式
                     * UID, p2pLicense, WiPNKey, License
                     * UID, p2pLicense, WiPNKey, License
                     * */
                    File file = new File(filePath);
                    // Reads the burn file line by line. Each non-empty line must split on commas
                    // into exactly 4 fields. The line whose first field equals the scanned UID
                    // exactly, with no trimming, supplies the UID, password, WiPN key and license
                    // for the factory-data command.
                    try {
                        InputStream inputStream = new FileInputStream(file);
                        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                        String line = null;
                        boolean doBurn = false;
                        while ((line = bufferedReader.readLine()) != null) {
                            if (line.length() == 0) {
                                continue;
                            }

                            String[] keys = line.split(",");
                            // A malformed line shows an alert and sets doBurn, so the not-found
                            // alert is suppressed. Scanning continues with the next line.
                            if (keys.length != 4) {
                                ActivtyUtil.showAlert(getContext(), "UID烧录失败", "UID烧录文件格式错误", "OK");
                                doBurn = true;
                                continue;
                            }

                            if (keys[0].equals(uid)) {
                                Log.d("LinkBell", "UID:" + keys[0]);
                                mProgressDialog.setMessage("正在烧录UID");
                                mProgressDialog.show();

                                ECFactoryDataParam ecFactoryDataParam = new ECFactoryDataParam();
                                ecFactoryDataParam.setP2PUid(keys[0]);
                                ecFactoryDataParam.setP2PPwd(keys[1]);
                                ecFactoryDataParam.setWiPNKey(keys[2]);
                                ecFactoryDataParam.setLicense(keys[3]);

                                EasyCamFactoryDataGetCommand command = new EasyCamFactoryDataGetCommand(mHandle, ecFactoryDataParam);
                                // A negative send result means the command was not issued, so the
                                // progress dialog is dismissed here instead of by the command
                                // callbacks.
                                if (ECCommander.getInstance().send(command) < 0) {
                                    mProgressDialog.dismiss();
                                    ActivtyUtil.showAlert(getContext(), "UID烧录失败", "未知错误，请重试", "OK");
                                }

                                doBurn = true;
                                break;
                            }
                        }
                        inputStream.close();
                        // doBurn is still false only when no line matched the UID and none was
                        // malformed.
                        if (doBurn == false) {
                            ActivtyUtil.showAlert(getContext(), "UID烧录失败", "烧录文件中找不到该UID，请选择正确的烧录文件", "OK");
                        }
                    } catch (FileNotFoundException e) {
                        Log.e("LinkBell", "UID Burn file not found");
                        ActivtyUtil.showAlert(getContext(), "UID烧录失败", "UID烧录文件打开失败", "OK");
                    } catch (IOException e) {
                        Log.e("LinkBell", e.getMessage());
                        ActivtyUtil.showAlert(getContext(), "UID烧录失败", "UID烧录文件读取错误", "OK");
                    }
                }
            }
        }
    }

    /**
     * Terminates the connection when the fragment stops, unless a UID burn scan is in progress,
     * and requests a thumbnail if none has been saved yet.
     */
    @Override
    public void onStop() {
        Log.d("LinkBell", "VideoFragment onStop");
        // Skips teardown while the QR scan activity covers this one, so the device session is
        // still there when the scan returns.
        if (!mIsForBurnUid) {
            // Starts a single termination. If there is no handle, or a termination is already
            // running, the activity finishes directly.
            if (mHandle >= 0 && !mIsTerminating) {
                terminateConnection(mHandle, TERMINATE_TYPE_FINISH);
            } else {
                Log.d("LinkBell", "Finish activity");
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        }

        if (mThumbnailCache != null) {
            // Looks only under the UID-based name. When nothing is cached, it posts a thumbnail
            // capture before the view stops.
            if (mThumbnailCache.getBitmap("Thumbnail_" + mUid + "_large") == null) {
                mHandler.sendEmptyMessage(MSG_ID_GET_THUMBNAIL);
            }
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Teardown runs in a fixed order. Inputs stop first (receiver, timer, queued messages),
        // then recording, then the AV callback so no new frames arrive. The queue threads are
        // joined before the audio track and codec are released, and the Apm is closed only after
        // the capture thread has been joined.
        Log.d("LinkBell", "VideoFragment onDestroy");

        if(mDoorbellPressedBCastReceiver != null) {
            getActivity().unregisterReceiver(mDoorbellPressedBCastReceiver);
            mDoorbellPressedBCastReceiver = null;
        }
        mOSDUpdateTimer.cancel();
        mHandler.removeMessages(MSG_ID_UPDATE_OSD);
        mHandler.removeMessages(MSG_ID_RECONNECT);
        mHandler.removeMessages(MSG_ID_START_MIC);
        mHandler.removeCallbacks(hideOsdLayoutRunnable);
        mHandler.removeCallbacks(hidePlayerControlLandScapeRunnable);

        // Closes any open MP4 file while the recorder still exists. deInitialize runs later in
        // this method.
        stopVideoRecording();

        if (mEasyCamApi != null) {
            mEasyCamApi.setAVStreamCallback(null);
            mEasyCamApi = null;
        }

        // Muting both directions first stops any further talk sends and any audio writes from
        // frames already in flight.
        mIsMicrophoneMute = true;
        mIsPlaybackMute = true;

        mVideoFrameQueue.clear();
        // interrupt wakes a thread blocked in take, and stopRequested ends the loop. Both threads
        // are set up the same way and both are joined next.
        mVideoQueueProcess.interrupt();
        mVideoQueueProcess.stopRequested = true;
        mAudioFrameQueue.clear();
        mAudioQueueProcess.stopRequested = true;
        mAudioQueueProcess.interrupt();

        try {
            mVideoQueueProcess.join();
            mAudioQueueProcess.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Safe only after the joins above, once no audio onTake can still be writing to the
        // AudioTrack or encoding.
        mAudioFrameQueue.release();
        // Ends the capture loop at its next read. The join waits for the AudioRecord to be stopped
        // and released.
        mIsAudioRecordThreadRun = false;

        if (mAudioRecordThread != null) {
            try {
                mAudioRecordThread.join();
                mAudioRecordThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Closes the echo canceller under its lock, so a render call cannot run against a closed
        // instance.
        synchronized (mApmSyncObj) {
            if (mApm != null) {
                mApm.close();
                mApm = null;
            }
        }

        synchronized (mMP4RecorderSyncObj) {
            mMP4Recorder.deInitialize();
            mMP4Recorder = null;
        }

        mSoundPool.release();
        mH264ByteBuffer = null;
        mRGBByteBuffer = null;
        System.gc();

        LinkBellApplication.isInVideoPage = false;
        super.onDestroy();
    }

    public void onBackPressed() {
        // In full screen, back only returns to portrait. From portrait it ends the session like
        // the end-call button and then finishes.
        if (dispMode == 1) {
            if (getActivity() != null) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        } else {
            mNeedFinish = true;
            if (mHandle >= 0) {
                terminateConnection(mHandle, TERMINATE_TYPE_FINISH);
            } else {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called on the main thread from command callbacks. The command is COMMAND_ID_SAVE_FW_VER
         * and data is an ECDevInfoParam.
         */
        void onVideoFragmentInteraction(int command, Object data);
    }

    private VideoQueueProcess mVideoQueueProcess;
    private AudioQueueProcess mAudioQueueProcess;

    /**
     * Built during field initialization. The audio queue's constructor starts its AudioTrack and
     * initializes the AAC codec right away.
     */
    private IECVideoFrameQueue mVideoFrameQueue = new IECVideoFrameQueue(LIVE_VIDEO_FRAME_BUF_SIZE);
    private IECAudioFrameQueue mAudioFrameQueue = new IECAudioFrameQueue(LIVE_AUDIO_FRAME_BUF_SIZE);

    // Gesture detection
    GestureDetector mGestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // In landscape, a single tap toggles each landscape bar on its own. Visible bars are
            // hidden through their runnables, and hidden bars slide in over 200 ms.
            Log.d("LinkBell", "onSingleTapConfirmed");
            // in full screen mode, toggle the landscape operation bars
            if (dispMode != 0) {
                if (mPlayerControlLandScape != null) {
                    if (mPlayerControlLandScape.getVisibility() == View.VISIBLE) {
                        mHandler.removeCallbacks(hidePlayerControlLandScapeRunnable);
                        mHandler.post(hidePlayerControlLandScapeRunnable);
                    } else {
                        mHandler.removeCallbacks(hidePlayerControlLandScapeRunnable);
                        mPlayerControlLandScape.setVisibility(View.VISIBLE);
                        Utility.translateAnimation(mPlayerControlLandScape, 1.0f, 0.0f, 0.0f, 0.0f, 200L);
                    }
                }

                if (mLayoutLandScapeTopOperationBar != null) {
                    if (mLayoutLandScapeTopOperationBar.getVisibility() == View.VISIBLE) {
                        mHandler.removeCallbacks(hideLandScapeTopOperationBarRunnable);
                        mHandler.post(hideLandScapeTopOperationBarRunnable);
                    } else {
                        mHandler.removeCallbacks(hideLandScapeTopOperationBarRunnable);
                        mLayoutLandScapeTopOperationBar.setVisibility(View.VISIBLE);
                        Utility.translateAnimation(mLayoutLandScapeTopOperationBar, 0.0f, 0.0f, -1.0f, 0.0f, 200L);
                    }
                }
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double tap auto-scales around the tap point whenever a session exists. Both display
            // modes take the same action.
            Log.d("LinkBell", "onDoubleTap");
            if (dispMode == 0) {
                if (mHandle >= 0) {
                    mStreamViewer.autoScale(e.getX(), e.getY());
                    return true;
                }
            } else {
                if(mHandle >= 0) {
                    mStreamViewer.autoScale(e.getX(), e.getY());
                    return true;
                }
            }

            return super.onDoubleTap(e);
        }
    });

    // when  full screen mode, hidden Operation bar
    private Runnable hideOsdLayoutRunnable = new Runnable() {
        // Slides the OSD layout out over 400 ms and hides it.
        @Override
        public void run() {
            Utility.translateAnimation(mLayoutVideoOsd, 0.0f, 0.0f, 0.0f, -1.0f, 400L);
            mLayoutVideoOsd.setVisibility(View.GONE);
        }
    };

    /**
     * Slides the landscape control bar out to the side over 400 ms and hides it.
     */
    private Runnable hidePlayerControlLandScapeRunnable = new Runnable() {
        @Override
        public void run() {
            Utility.translateAnimation(mPlayerControlLandScape, 0.0f, 1.0f, 0.0f, 0.0f, 400L);
            mPlayerControlLandScape.setVisibility(View.GONE);
        }
    };

    /**
     * Slides the landscape top bar up out of view over 400 ms and hides it.
     */
    private Runnable hideLandScapeTopOperationBarRunnable = new Runnable() {
        @Override
        public void run() {
            Utility.translateAnimation(mLayoutLandScapeTopOperationBar, 0.0f, 0.0f, 0.0f, -1.0f, 400L);
            mLayoutLandScapeTopOperationBar.setVisibility(View.GONE);
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unlike MSG_ID_RECONNECT, refresh connects without checking mHandle. The refresh
            // button is only made visible after a failed termination has set mHandle to -1.
            if (v == mRefreshButton) {
                mRefreshButton.setVisibility(View.GONE);
                mLoadingLayout.setVisibility(View.VISIBLE);
                mStreamViewer.setPause(false);

                startConnectToDevice();
            } else if (v == mBtnEnterFullScreen) {
                if (mHandle >= 0 && getActivity() != null) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            } else if (v == mBtnExitFullScreen) {
                if (mHandle >= 0 && getActivity() != null) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            } else if (v == mBtnRecord || v == mBtnRecordLand) {
                // Selects both record buttons before trying, then reverts them if onRecordEnabled
                // returns false. This keeps portrait and landscape in step, and a 50 ms vibration
                // confirms success.
                if (!v.isSelected()) {
                    mBtnRecord.setSelected(true);
                    mBtnRecordLand.setSelected(true);
                    if (!onRecordEnabled(v, true)) {
                        mBtnRecord.setSelected(false);
                        mBtnRecordLand.setSelected(false);
                    } else {
                        mVibrator.vibrate(50);
                    }

                } else {
                    mBtnRecord.setSelected(false);
                    mBtnRecordLand.setSelected(false);
                    if (!onRecordEnabled(v, false)) {
                        mBtnRecord.setSelected(true);
                        mBtnRecordLand.setSelected(true);
                    } else {
                        mVibrator.vibrate(50);
                    }
                }
            } else if (v == mBtnEndCall || v == mBtnEndCallLand || v == mBtnBack) {
                // End call and back both set mNeedFinish, so a failed termination does not show
                // refresh, and then terminate or finish.
                mNeedFinish = true;
                if (mHandle >= 0) {
                    terminateConnection(mHandle, TERMINATE_TYPE_FINISH);
                } else {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            } else if (v == mBtnSnap || v == mBtnSnapLand) {
                if (!v.isSelected()) {
                    // Plays the shutter sound at full volume with no loop, then snapshots the
                    // viewer's current bitmap on a background task. Snapshot.onPostExecute clears
                    // the selection again.
                    mSoundPool.play(mShutterSoundId, 1, 1, 0, 0, 1); //Playing the sound source
                    v.setSelected(true);
                    doSnapshot(mUid, mStreamViewer.getBitmap());
                    v.setSelected(false);
                }
            } else if (v == mBtnAudio || v == mBtnAudioLand) {
                // Toggles only the mute flag. The AudioTrack keeps playing silence, and buffered
                // audio is still consumed while muted.
                if (!v.isSelected()) {
                    v.setSelected(true);
                    mIsPlaybackMute = false;
                } else {
                    v.setSelected(false);
                    mIsPlaybackMute = true;
                }
            } else if (v == mBtnTalk || v == mBtnTalkLand || v == mBtnTalkYLT) {
                // Opening talk sends a disable command with the close flag set, and the success or
                // failure reply then sends the enable command. Closing sends disable directly. The
                // button stays disabled until the final reply re-enables it, and the ring
                // animation gets a longer second argument when opening.
                mTalkCircleProgressView.setVisibility(View.VISIBLE);
                mTalkCircleProgressView.setShowTick(false);
                mLandTalkCircleProgressView.setVisibility(View.VISIBLE);
                mLandTalkCircleProgressView.setShowTick(false);

                if (!v.isSelected()) {
                    mTalkCircleProgressView.showAnimation(100, 10000);
                    mLandTalkCircleProgressView.showAnimation(100, 10000);
                    onMicEnabled(false, true);
                } else {
                    mTalkCircleProgressView.showAnimation(100, 5000);
                    mLandTalkCircleProgressView.showAnimation(100, 5000);
                    onMicEnabled(false, false);
                }

                v.setEnabled(false);
            } else if(v == mBtnOpenLock1 || v == mBtnOpenLock1Land){
                // Lock 1 is disabled and shows the opened icon until the command reply restores
                // the closed icon and re-enables it.
                mBtnOpenLock1.setEnabled(false);
                mBtnOpenLock1Land.setEnabled(false);
                mBtnOpenLock1.setBackgroundResource(R.drawable.ic_open_lock_opened);
                mBtnOpenLock1Land.setBackgroundResource(R.drawable.ic_open_lock_opened);
                ECOpenLockParam ecOpenLockParam = new ECOpenLockParam();
                ecOpenLockParam.setLock(0);
                ECOpenLockCommand command = new EasyCamOpenLockCommand(mHandle, ecOpenLockParam);
                ECCommander.getInstance().send(command);
            } else if(v == mBtnOpenLock2 || v == mBtnOpenLock2Land){
                // Lock 2 shows the opened icon but is not disabled here. The reply restores the
                // closed icon for lock index 1.
                mBtnOpenLock2.setBackgroundResource(R.drawable.ic_open_lock_opened);
                mBtnOpenLock2Land.setBackgroundResource(R.drawable.ic_open_lock_opened);
                ECOpenLockParam ecOpenLockParam = new ECOpenLockParam();
                ecOpenLockParam.setLock(1);
                ECOpenLockCommand command = new EasyCamOpenLockCommand(mHandle, ecOpenLockParam);
                ECCommander.getInstance().send(command);
            } else if (v == mBtnBurnUid) {
                // Starts the QR scanner with request code 1111. mIsForBurnUid keeps onStop from
                // dropping the connection meanwhile.
                mIsForBurnUid = true;
                Intent intent = new Intent(getContext(), QRCodeScan.class);
                intent.putExtra("BURN_UID", true);
                intent.putExtra("DEV_TYPE", mDevType);
                startActivityForResult(intent, 1111);
            } else if (v == mBtnTFInfo) {
                showSdCardFormatDlg(mTFCardTotalMB, mTFCardFreeMB);
            } else if (v == mBtnFWUpgrade) {
                //检测当前自定义升级固件下载格式是否是系统/升级固件
                SharedPreferences preferences = getActivity().getSharedPreferences("TEST_TOOL", Context.MODE_PRIVATE);
                if(preferences.getInt("FW_SRC", 0) == 1) {
                    String fwCustomSrcURL = preferences.getString("FW_CUSTOM_SRC_URL", "");
                    if(fwCustomSrcURL.startsWith("http://")){
                        ECFWUpgradeParam fwUpgradeParam = new ECFWUpgradeParam();
                        fwUpgradeParam.setFWDownloadUrl(fwCustomSrcURL);
                        ECFWUpgradeCommand command = new ECFWUpgradeCommand(mHandle, fwUpgradeParam);
                        if (ECCommander.getInstance().send(command) >= 0) {
                            new AlertDialog.Builder(getContext(), R.style.CustomAlertDialogStyle)
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setTitle(R.string.doorbell_setting_dev_info_fw_upgrade_alert_title)
                                    .setMessage(R.string.doorbell_setting_dev_info_fw_upgrade_alert_msg)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }else{
                        ActivtyUtil.openToast(getContext(), "自定义的升级固件下载格式地址错误，请重新配置正确的地址");
                    }
                } else {
                    new ECCheckFWUpgradeInfoTask().executeOnExecutor(Executors.newCachedThreadPool());
                }
            } else if (v == mBtnSleepNow) {
                ActivtyUtil.openToast(getContext(), "该功能暂不支持");
            }
        }
    };

    public void doSnapshot(String uid, Bitmap snapshot) {
        // Each snapshot runs on a new cached thread pool. Snapshot.onPostExecute reports the
        // result.
        new Snapshot(getActivity(), uid, snapshot).executeOnExecutor(Executors.newCachedThreadPool());
    }

    protected boolean onMicEnabled(boolean enable, boolean isClose) {
        // Always returns true. The outcome arrives later through TalkOnOffControlCommand, which
        // updates the mute flag and button states.
        Log.d("LinkBell", "onMicEnabled, enabled:" + enable+",handle:"+mHandle);
        ECTalkControlParam ecTalkControlParam = new ECTalkControlParam();
        ecTalkControlParam.setIsEnable(enable);
        ecTalkControlParam.setmIsClose(isClose);
        TalkOnOffControlCommand command = new TalkOnOffControlCommand(mHandle, ecTalkControlParam);
        ECCommander.getInstance().send(command);
        return true;
    }

    private boolean onRecordEnabled(View v, boolean on) {
        if (on) {
            Log.d("LinkBell", "Start record");
            // Builds the file name from the UID and the current time in the app's recording
            // directory. With no directory it shows a toast and returns false, so the caller
            // reverts the buttons.
            File dir = Paths.getRecordingDirectory(getContext(), Paths.getAppName(getContext()));
            String fmt = "mp4";

            if (dir == null) {
                Log.e("LinkBell", "Get record directory fail");
                Toast.makeText(getContext(), R.string.GettingFilePathFail, Toast.LENGTH_SHORT).show();
                return false;
            }

            String fn = Paths.getFormattedName(mUid, fmt, System.currentTimeMillis());
            mRecordFile = new File(dir, fn);
            String mp4FilePath = mRecordFile.getAbsolutePath();
            Log.e("TAN", "mp4FilePath "+mp4FilePath);

            // A return of 0 means the file opened. It uses the width and height taken from the
            // video stream and 16000, the rate used for all audio here. mIsRecording is set only
            // after that, so the queue threads start writing only to an open file.
            if (mMP4Recorder.createMp4File(mp4FilePath, mVideoWidth, mVideoHeight, 16000) == 0) {
                startRecordingTimer();
                mIsRecording = true;
                return true;
            } else {
                mIsRecording = false;
            }
        } else {
            Log.d("LinkBell", "Stop record");
            stopVideoRecording();
            return true;
        }

        return false;
    }

    private void stopVideoRecording() {
        // Stops the timer, then closes the file under the lock, so neither queue thread can write
        // during or after the close.
        stopRecordingTimer();
        synchronized (mMP4RecorderSyncObj) {
            if (mMP4Recorder != null) {
                mMP4Recorder.closeMp4File();
            }
            mIsRecording = false;
        }

        if(mRecordFile != null) {
            //拷贝到公有目录
            if (SdkVersionUtils.checkedAndroid_Q()) {
                // On Android Q and later, copies the private recording to a public location, then
                // media-scans it. Clearing mRecordFile makes a repeated stop skip both steps.
                ImageFileCache.copyPrivateToPublicpath(getActivity(), mRecordFile.getPath(), mRecordFile.getName(), false);
            }
            // Notify the media scanner of the new record file.
            Paths.mediaScan(getContext(), mRecordFile);
            mRecordFile = null;
        }
    }

    private Timer mOSDUpdateTimer;

    /**
     * Shows elapsed recording time. A single static Timer means schedule is a no-op while one is
     * already running, and stop cancels it and allows the next one.
     */
    private static class RecordingTimer extends TimerTask {
        private TextView disp;
        private int recTime;

        private static Timer sTimer;

        private static void schedule(TextView disp) {
            if (sTimer == null) {
                sTimer = new Timer();
                sTimer.schedule(new RecordingTimer(disp), 0, 1000);
            }
        }

        public static void stop() {
            if (sTimer != null) {
                sTimer.cancel();
                sTimer = null;
            }
        }

        private RecordingTimer(TextView disp) {
            this.disp = disp;
        }

        @Override
        public void run() {
            // Splits the seconds counter into hours, minutes and seconds. For example, 3725 gives
            // 1, 2 and 5, shown as REC 01:02:05. The text is posted to the view because run
            // executes on the timer thread.
            int hh = recTime / 3600;
            int mm = (recTime % 3600) / 60;
            int ss = recTime % 60;
            final String time = String.format(Locale.getDefault(), "REC %02d:%02d:%02d", hh, mm, ss);
            disp.post(new Runnable() {
                @Override
                public void run() {
                    disp.setText(time);
                }
            });
            recTime++;
        }
    }

    private void startRecordingTimer() {
        RecordingTimer.schedule(mTextRecordTime);
        mTextRecordTime.setVisibility(View.VISIBLE);
    }

    private void stopRecordingTimer() {
        RecordingTimer.stop();
        mTextRecordTime.setVisibility(View.INVISIBLE);
    }

    private SoundPool mSoundPool;
    private int mShutterSoundId;
    private Vibrator mVibrator;

    public void release() {
        // Public hook for the host to finalize any open recording, by the same path as the record
        // button and onDestroy.
        stopVideoRecording();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast if the host does not implement OnFragmentInteractionListener, since command
        // callbacks report through it.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    //----------------------------------------------------Device operation---------------------------------------------------------------
    private void onConnectFail(int errorCode, String uid) {
        // Maps SDK error codes to messages: -1 offline, -2 unauthorized, -3 empty text, -6
        // timeout, anything else unknown. The connectors pass -6 themselves for a timed-out
        // connect.
        if (getActivity() == null) {
            return;
        }

        String failMsg;
        switch (errorCode) {
            case -1:
                failMsg = getString(R.string.Camera_Offline);
                break;
            case -2:
                failMsg = getString(R.string.Unauthorized);
                break;
            case -3:
                failMsg = "";
                break;
            case -4:
                failMsg = getString(R.string.Unknown_Reason);
                break;
            case -5:
                failMsg = getString(R.string.Unknown_Reason);
                break;
            case -6:
                failMsg = getString(R.string.Timeout);
                break;
            default: {
                failMsg = getString(R.string.Unknown_Reason);
                break;
            }
        }

        Log.d("LinkBell", "Connect fail:" + failMsg);
        mLoadingLayout.setVisibility(View.GONE);

        // A wrong password ends the session and asks for a new one. Retry reads the subscription
        // flag from database column 6, saves the new password with notification 0, and posts a
        // reconnect. That reconnect opens a session only once mHandle is back to -1.
        if (errorCode == -2) {
            terminateConnection(mHandle, TERMINATE_TYPE_FAIL);
            final PasswordErrorAlertDialog.Builder builder = new PasswordErrorAlertDialog.Builder(getContext());
            builder.setTitle(R.string.PasswordErrorPrompt);
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // create the custom alert dialog
            final View passwordErrorEditLayout = inflater.inflate(R.layout.password_error_edit, null);
            builder.setContentView(passwordErrorEditLayout);
            builder.setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    DevListDatabaseHelper helper = new DevListDatabaseHelper(getContext());
                    if (mUid != null) {
                        Cursor cursor = null;
                        try {
                            cursor = helper.query(mUid);
                            cursor.moveToFirst();
                            mNeedSubscribeMessage = cursor.getInt(6);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if(cursor != null) {
                            cursor.close();
                        }
                    }

                    String password = ((EditText) passwordErrorEditLayout.findViewById(R.id.et_password_error_edit_password)).getText().toString().trim();

                    ContentValues contentValue = new ContentValues();

                    // Station-type devices are saved with devType 14 and keep their stored name;
                    // other types save their own type and name.
                    if (mDevType >= 768 && mDevType <= 772) {
                        contentValue.put("devType", 14);
                    }else {
                        contentValue.put("devType", mDevType);
                        contentValue.put("devName", mDevName);
                    }

                    contentValue.put("uid", mUid);
                    contentValue.put("userName", mUserName);
                    contentValue.put("password", password);
                    contentValue.put("notification", 0);
                    contentValue.put("lockId", mLockId);
                    contentValue.put("msgToken", mMsgToken);

                    mPassword = password;

                    try {
                        helper.update(contentValue, mUid);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }finally {
                        helper.close();
                    }

                    mHandler.sendEmptyMessage(MSG_ID_RECONNECT);
                }
            });
            builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    mRefreshButton.setText(String.format(Locale.getDefault(), "%s,%s", getString(R.string.Unauthorized), getString(R.string.Refresh)));
                }
            });

            PasswordErrorAlertDialog dialog = builder.create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            // While a termination is already running, the refresh text keeps its previous message.
            // A FAIL termination is started in every case.
            if (!mIsTerminating) {
                mRefreshButton.setText(String.format(Locale.getDefault(), "%s,%s", failMsg, getString(R.string.Refresh)));
            }
            terminateConnection(mHandle, TERMINATE_TYPE_FAIL);
        }
    }

    /**
     * Logs out on a background thread. The handle is captured when the task is created, so a later
     * change to mHandle does not affect which session is closed.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void> {
        private int mLocalHandle = -1;
        private int mType = TERMINATE_TYPE_FINISH;

        private ECTerminateTask(int handle) {
            mLocalHandle = handle;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before logout. It marks the session as terminating and hides
            // the loading and refresh views until onPostExecute decides what to show.
            mIsTerminating = true;
            mRefreshButton.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Integer... params) {
            mType = params[0];
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            int ret;
            // Station types log out through logoutStation and all others through logOut. The
            // return value is only logged.
            if (mDevType >= 768 && mDevType <= 772){
                ret = (EasyCamApi.getInstance().logoutStation(mLocalHandle));
            }else {
                ret = (EasyCamApi.getInstance().logOut(mLocalHandle));
            }
            Log.d("LinkBell", "logout complete, return = " + ret + ", handle = " + mLocalHandle);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The handle is cleared only after logout completes, so a reconnect check on mHandle <
            // 0 cannot overlap an unfinished logout.
            mHandle = -1;

            if (getActivity() != null && mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            mIsTerminating = false;

            if (mType == TERMINATE_TYPE_FINISH) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            } else if(mType == TERMINATE_TYPE_END_CALL) {
                mLoadingLayout.setVisibility(View.GONE);
                mRefreshButton.setVisibility(View.GONE);
            } else if (mType == TERMINATE_TYPE_FAIL) {
                mLoadingLayout.setVisibility(View.GONE);
                if (!mNeedFinish) {
                    mRefreshButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private synchronized void terminateConnection(int localHandle, int type) {
        Log.d("LinkBell", "terminateConnection");
        // Each call starts a separate task on a new cached pool. mIsTerminating, not this method,
        // is what keeps callers from starting a second termination.
        new ECTerminateTask(localHandle).executeOnExecutor(Executors.newCachedThreadPool(), type);
    }

    private void startConnectToDevice() {
        Log.d("LinkBell", "Start connect to device");
        // Hides the battery until the device-info reply shows it with fresh values.
        mBatteryView.setVisibility(View.GONE);
        mEasyCamApi = EasyCamApi.getInstance();

        // device types 768..772 connect through a station
        if(mDevType >= 768 && mDevType <= 772) {
            // Creates a new connector on every call, and mHandle takes whatever start returns. The
            // connect result later arrives through onConnectResult.
            mStationPeerConnector = new StationPeerConnector();
            if (!mStationPeerConnector.isConnecting()) {
                mHandle = mStationPeerConnector.start(mUid, mPassword);
            }
        }else {
            mECPeerConnector = new EasyCamPeerConnector();
            if (!mECPeerConnector.isConnecting()) {
                mHandle = mECPeerConnector.start(mUid, mPassword);

            }
        }
    }

    private class EasyCamPeerConnector extends ECPeerConnector {
        final static int CONNECT_TIMEOUT = 30 * 1000;

        public int start(String uid, String pwd) {
            Log.d("LinkBell", "Start connect to peer:" + uid);
            // Starts the connection with a 30000 ms timeout and the broadcast address from
            // BroastAddr. The other numeric arguments are passed to the SDK unchanged.
            return super.start(7, uid, pwd, BroastAddr.getAddr(getActivity()), CONNECT_TIMEOUT, 1, 1);
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {

        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int errorCode) {
            // Error code 0 means connected; success work runs only while attached. Any other code
            // goes to onConnectFail.
            if (errorCode == 0) {
                if (getActivity() != null) {
                    toDoSuccess(uid, notificationToken, isCharging, batPercent);
                }
            } else {
                onConnectFail(errorCode, uid);
            }
        }


        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            // A user cancel finishes the activity. A timeout is reported as error -6, which
            // onConnectFail shows as a timeout.
            if (!timeout) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            } else {
                onConnectFail(-6, uid);
            }
        }
    }

    private class StationPeerConnector extends ESPeerConnector {
        final static int CONNECT_TIMEOUT = 30 * 1000;

        public int start(String uid, String pwd) {
            Log.d("LinkBell", "Start station connect to peer:" + uid);
            // Station connections pass the station MAC with the UID and password, using the same
            // timeout as direct connections.
            return super.start(7, uid, mStationMac, pwd, CONNECT_TIMEOUT, 1, 1);
        }

        @Override
        protected void onPreparedConnection(int handle, String uid) {

        }

        @Override
        protected void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batPercent, int errorCode) {
            Log.d("LinkBell", "station connect success"+errorCode);
            if (errorCode == 0) {
                toDoSuccess(uid, notificationToken, isCharging, batPercent);
            } else {
                Log.d("LinkBell","station errorCode:"+errorCode);
                onConnectFail(errorCode, uid);
            }
        }

        @Override
        protected void onConnectCancelled(String uid, boolean timeout) {
            if (!timeout) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            } else {
                onConnectFail(-6, uid);
            }
        }
    }

    private void toDoSuccess(String uid, final int notificationToken, int isCharging, int batPercent) {

        // Stored for the battery view, which EasyCamDevInfoGetCommand fills in once device info
        // arrives.
        mIsCharging = isCharging;
        mbatPercent = batPercent;

        // 检查订阅的notificationToken 是否有变化，如果有变化，则走订阅流程。
        DevListDatabaseHelper helper = new DevListDatabaseHelper(getContext());
        // Compares the saved token in column 8 with the one the device just reported. A difference
        // forces a new push subscription.
        Cursor cursor = helper.query(mUid);
        if (cursor != null) {
            cursor.moveToFirst();
            int savedNotificationToken = cursor.getInt(8);
            cursor.close();
            if (savedNotificationToken != notificationToken) {
                // the notification token changed, subscribe again
                mNeedSubscribeMessage = 1;
            }
        }

        final ContentValues contentValue = new ContentValues();
        // The new token is written to reserve2 before subscribing, so the next connect compares
        // against it.
        contentValue.put("reserve2", notificationToken);

        try {
            helper.update(contentValue, mUid);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            helper.close();
        }

        // Subscribes on a background thread unless in LAN test mode. Success saves notification 1
        // with a timestamp and clears the flag; failure saves notification 0 and shows a toast via
        // the handler.
        if (!AppConstants.isLanTestMode && mNeedSubscribeMessage != 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int ret = EasyCamApi.getInstance().subscribeMessage(uid,
                            AppConstants.getAppName(uid),
                            AppConstants.getPushArg(uid),
                            mMsgToken,
                            mDevName,
                            notificationToken);

                    if (ret == 0) {
                        contentValue.put("notification", 1);
                        contentValue.put("subscriptionTime", String.valueOf(System.currentTimeMillis()));
                        mNeedSubscribeMessage = 0;
                    } else {
                        contentValue.put("notification", 0);
                        mHandler.sendEmptyMessage(MSG_ID_UPDATE_SUBSCRIPTION_TIME);
                    }
                    // the values were saved before this thread started, so the result is saved here
                    helper.update(contentValue, mUid);
                    helper.close();
                }
            }).start();
        }

        // Requests device info now that a handle exists. That reply drives the battery, the TF
        // sizes and the upgrade button.
        mHandler.sendEmptyMessage(MSG_ID_START_GET_FW_VER);

        mAVReceivedCallback = new AVReceivedCallback();

        if (mEasyCamApi != null) {
            // Once the callback is set, frames start arriving in the queues. onDestroy removes it
            // before stopping the queue threads.
            mEasyCamApi.setAVStreamCallback(mAVReceivedCallback);
        }

        mStreamViewer.setVisibility(View.VISIBLE);
        mLoadingLayout.setVisibility(View.GONE);
        mRefreshButton.setVisibility(View.GONE);

        mBtnRecord.setEnabled(true);
        mBtnRecordLand.setEnabled(true);
        mBtnSnap.setEnabled(true);
        mBtnSnapLand.setEnabled(true);
        mBtnAudio.setEnabled(true);
        // Audio buttons start selected, meaning playback on. The type list below overrides this
        // for devices that start muted.
        mBtnAudio.setSelected(true);
        mBtnAudioLand.setSelected(true);
        mBtnAudioLand.setEnabled(true);
        mBtnTalk.setEnabled(true);
        mBtnTalkYLT.setEnabled(true);
        mBtnTalkLand.setEnabled(true);
        mBtnBurnUid.setEnabled(true);
        mBtnSleepNow.setEnabled(true);

        if (mBtnOpenLock1 != null) {
            mBtnOpenLock1.setEnabled(true);
            mBtnOpenLock1Land.setEnabled(true);
        }

        if (mBtnOpenLock2 != null) {
            mBtnOpenLock2.setEnabled(true);
            mBtnOpenLock2Land.setEnabled(true);
        }

        // These device types start with playback muted and the audio buttons unselected, though
        // unlike types 9 and 10 their controls stay visible.
        if (mDevType == 0 || 11 == mDevType || 12 == mDevType
                || 770 == mDevType || 771 == mDevType || 772 == mDevType
                || 16 == mDevType || 17 == mDevType) {
            mIsPlaybackMute = true;
            mBtnAudio.setSelected(false);
            mBtnAudioLand.setSelected(false);
        }
    }

    /**
     * Runs on the SDK's delivery thread and only enqueues frames, so decoding and playback happen
     * on the queue threads and never block delivery.
     */
    private class AVReceivedCallback implements EasyCamApi.EasyCamAVStreamCallback {

        AVReceivedCallback() {

        }

        @Override
        public void receiveVideoStream(int handle, byte[] data, int payloadType, int frameType, long timeStamp, int width, int height, int quality,int isDualChannel) {
            try {
                mVideoFrameQueue.add(data, payloadType, frameType, timeStamp, width, height, quality,isDualChannel, 0);
            } catch (IllegalStateException e) {
                Log.d("LinkBell", "video queue is full");
            }
        }

        @Override
        public void receiveAudioStream(int handle, byte[] data, int payloadType, int frameType, long timeStamp) {
            try {
                mAudioFrameQueue.add(data, payloadType, frameType, timeStamp, 0);
            } catch (IllegalStateException e) {
                Log.d("LinkBell", "audio queue is full");
            }
        }
    }

    // Takes queued video frames and hands them to the decoder.
    private class VideoQueueProcess extends Thread {

        /**
         * Set by onDestroy together with interrupt. The loop checks both, so either one ends it.
         */
        boolean stopRequested;

        VideoQueueProcess(String name) {
            super(name);
        }

        public void run() {
            stopRequested = false;
            // Calls take only while the viewer's surface is ready. An InterruptedException ends
            // the thread.
            while (!stopRequested && !isInterrupted()) {
                try {
                    if (mStreamViewer != null && mStreamViewer.isSurfaceReady()) {
                        mVideoFrameQueue.take();
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    private class AudioQueueProcess extends Thread {

        /**
         * Stop flag checked on each pass, in the same way as the video thread.
         */
        boolean stopRequested;

        AudioQueueProcess(String name) {
            super(name);
        }

        public void run() {
            stopRequested = false;
            // Drains audio whether or not the surface exists, so playback and recording do not
            // wait on the video view.
            while (!stopRequested && !isInterrupted()) {
                try {
                    mAudioFrameQueue.take();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    private class IECAudioFrameQueue extends ECAudioFrameQueue {
        /**
         * AudioTrack at 16000 Hz, mono, 16-bit, with twice the minimum buffer, matching the
         * 320-byte frames written by processPCMAudioData.
         */
        private int mAudioTrackMinBufSize = AudioTrack
                .getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
        private AudioTrack mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                16000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, mAudioTrackMinBufSize * 2, AudioTrack.MODE_STREAM);
        private final Object mAudioTrackSyncObj = new Object();
        private byte[] encPcmBuf = new byte[4096];
        private int encPcmBufLen = 0;
        private int aacEncFrameLen = 0;
        private final Object aacCodecSyncObj = new Object();
        private boolean aacCodecInited;
        private ByteBuffer mAACByteBuffer = ByteBuffer.allocateDirect(4096);
        private boolean mGetAudioPayloadType;

        IECAudioFrameQueue(int size) {
            super(size);
            mAudioTrack.play();
            // The return value is treated as the PCM byte count per AAC frame, and onTake encodes
            // in chunks of exactly that size.
            aacEncFrameLen = AACDecoder.getInstance().init(16000, 1);
            aacCodecInited = true;
        }

        void release() {
            // Stops and releases the track under its lock and sets it to null. A later write sees
            // null and skips.
            synchronized (mAudioTrackSyncObj) {
                if (mAudioTrack != null) {
                    mAudioTrack.stop();
                    mAudioTrack.release();
                    mAudioTrack = null;
                }
            }

            // Clearing aacCodecInited under the codec lock makes any later encode attempt skip the
            // released codec.
            synchronized (aacCodecSyncObj) {
                AACDecoder.getInstance().deinit();
                aacCodecInited = false;
            }
        }

        /**
         * 160 samples of 16-bit mono at 16000 Hz is 320 bytes, or 10 ms of audio. Playback and
         * echo cancellation both work in these frames.
         */
        private final int AEC_FRAME_SIZE = 160;
        private byte[] mAudioBuf = new byte[4096];
        private int mAudioBufSize = 0;

        short[] aecTmpIn = new short[AEC_FRAME_SIZE];

        /**
         * Appends the new PCM to mAudioBuf, but only if the total stays under 4096 bytes;
         * otherwise the new chunk is dropped. Whole 320-byte frames are then played and fed to the
         * echo canceller, and the remainder moves to the front. Example: 500 bytes buffered gives
         * one frame and keeps 180. It does nothing without a session.
         */
        @SuppressWarnings("SuspiciousNameCombination")
        private void processPCMAudioData(byte[] pcmBuf, int pcmLen, int sampleRate, int channelCount) {
            if (mHandle >= 0) {

                if (mAudioBufSize + pcmLen < 4096) {
                    System.arraycopy(pcmBuf, 0, mAudioBuf, mAudioBufSize, pcmLen);
                    mAudioBufSize += pcmLen;
                }

                int pos = 0;
                // play and feed the echo canceller frame by frame
                int remaining = mAudioBufSize;
                while ((remaining >= AEC_FRAME_SIZE * 2)) {
                    // A muted frame is still counted as consumed below, so unmuting does not
                    // replay stale audio.
                    if (!mIsPlaybackMute) {
                        synchronized (mAudioTrackSyncObj) {
                            if (mAudioTrack != null) {
                                mAudioTrack.write(mAudioBuf, pos, AEC_FRAME_SIZE * 2);
                            }
                        }

                        /* Process Render Audio */
                        ByteBuffer.wrap(mAudioBuf, pos, AEC_FRAME_SIZE * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(aecTmpIn);
                        try {
                            synchronized (mApmSyncObj) {
                                if (mApm != null) {
                                    mApm.ProcessRenderStream(aecTmpIn, 0);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    pos += AEC_FRAME_SIZE * 2;
                    remaining -= AEC_FRAME_SIZE * 2;
                }

                // Moves the partial frame, fewer than 320 bytes, to the start of the buffer for
                // the next call.
                System.arraycopy(mAudioBuf, pos, mAudioBuf, 0, mAudioBufSize - pos);
                mAudioBufSize = mAudioBufSize - pos;
            }
        }

        /**
         * Per-frame audio handler. It returns true at once while the activity is finishing.
         * Otherwise it counts bytes for the bitrate, plays the audio, and, when recording, encodes
         * it to AAC for the MP4.
         */
        @Override
        protected boolean onTake(byte[] data, int length, int payloadType, long timeStamp, int bps) {
            if (getActivity() != null && getActivity().isFinishing()) {
                return true;
            }

            // Records the audio payload type from the first frame only.
            if (!mGetAudioPayloadType) {
                mGetAudioPayloadType = true;
                mAudioPayloadType = payloadType;
            }

            mReceivedStreamSize += length;

            processPCMAudioData(data, length, 16000, 1);

            synchronized (mMP4RecorderSyncObj) {
                if (mMP4Recorder != null && mIsRecording) {
                    if (mAACBuf != null) {
                        if (getActivity() != null) {
                            // Drops a chunk that would overflow the 4096-byte PCM buffer. The loop
                            // below encodes as many whole AAC frames as are buffered: with N =
                            // aacEncFrameLen, 2N+k bytes encode twice and leave k.
                            if (encPcmBufLen + length < encPcmBuf.length) {
                                System.arraycopy(data, 0, encPcmBuf, encPcmBufLen, length);
                                encPcmBufLen += length;
                            }

                            while (encPcmBufLen >= aacEncFrameLen) {
                                // 16 kHz, 16 bit PCM
                                int ret = 0;
                                synchronized (aacCodecSyncObj) {
                                    if (aacCodecInited) {
                                        ret = AACDecoder.getInstance().encode(encPcmBuf, aacEncFrameLen, mAACBuf);
                                    }
                                }
                                // Only a positive encoder result is written. It is copied into the
                                // direct buffer, and the recorder gets the encoded length plus the
                                // PCM frame length.
                                if (ret > 0) {
                                    mAACByteBuffer.rewind();
                                    mAACByteBuffer.put(mAACBuf, 0, ret);
                                    mMP4Recorder.writeAudioData(mAACByteBuffer, ret, aacEncFrameLen);
                                }

                                encPcmBufLen -= aacEncFrameLen;
                                // Moves the unencoded remainder to the front of encPcmBuf for the
                                // next frame.
                                System.arraycopy(encPcmBuf, aacEncFrameLen, encPcmBuf, 0, encPcmBufLen);
                            }
                        }
                    }
                }
            }

            return true;
        }
    }

    private class IECVideoFrameQueue extends ECVideoFrameQueue {

        private boolean mGetVideoPayloadType;
        private boolean mNeedWaitIDR = true;
        private boolean mHasThumbnailSaved = false;

        IECVideoFrameQueue(int size) {
            super(size);
        }

        /**
         * Per-frame video handler. It captures stream metadata once and updates OSD counters. It
         * waits for the first IDR frame, then decodes either in hardware or in software, and
         * writes to the MP4 while recording.
         */
        @Override
        protected boolean onTake(byte[] data, int length, int payloadType, long timestamp, int frameType, int width, int height, int quality,int isDualChannel) {
            // The first frame sets the payload type, a frame rate of 15 and the starting
            // dimensions. The software decoder later replaces the dimensions if it reports
            // different ones.
            if (!mGetVideoPayloadType) {
                mGetVideoPayloadType = true;
                mVideoPayloadType = payloadType;
                mVideoFrameRate = 15;
                mVideoWidth = width;
                mVideoHeight = height;
            }

            if (quality != 0) {
                // Keeps only the low 16 bits and posts an icon update only when the value changes.
                // For example, 0x00010055 gives 85, which shows ic_wifi_3.
                if (mWifiQuality != (quality & 0xFFFF)) {
                    mWifiQuality = quality & 0xFFFF;
                    mHandler.sendEmptyMessage(MSG_ID_UPDATE_WIFI_QUALITY);
                }
            }

            mReceivedStreamSize += length;
            mVideoFps++;

            // decoding has to start from an IDR frame (frame type 1)
            if (mNeedWaitIDR) {
                // Frame type 1 is the IDR. All earlier frames are discarded, which also keeps them
                // out of the recording.
                if (frameType != 1) {
                    Log.d("LinkBell", "Wait IDR frame");
                    return true;
                }
                mNeedWaitIDR = false;
            }

            // The frame is copied into the shared direct buffer even when nothing is drawn,
            // because the recorder below writes from this buffer.
            mH264ByteBuffer.rewind();
            mH264ByteBuffer.put(data, 0, length);

            if (mStreamViewer.isSurfaceReady()) {

                // draw with hardware decoder if supported
                if (mStreamViewer.isHWDecoderSupported()) {
                    // If hardware decode fails, the viewer is switched to software decoding. The
                    // next check re-reads isHWDecoderSupported, so if that answer changes this
                    // same frame goes to the software decoder.
                    if (!mStreamViewer.hardDecodeImage(data, length, width, height)) {
                        // hardware decode fail, change to software decoder
                        Log.w("LinkBell", "Change to software decoder");
                        mStreamViewer.setForceSoftwareDecode(true);
                    }

                }

                // draw with software decoder
                if (!mStreamViewer.isHWDecoderSupported()) {
                    mH264Decoder.consumeNalUnitsFromDirectBuffer(mH264ByteBuffer, length, timestamp);

                    int uiRenderWidth = mH264Decoder.getWidth();
                    int uiRenderHeight = mH264Decoder.getHeight();

                    // Reallocates the RGB buffer on first use or when the decoded size changes,
                    // sized from the decoder's output byte count. The new size also becomes the
                    // dimensions used for recordings started later.
                    if (mRGBByteBuffer == null || uiRenderWidth != mVideoWidth || uiRenderHeight != mVideoHeight) {
                        mVideoWidth = uiRenderWidth;
                        mVideoHeight = uiRenderHeight;

                        if (mRGBByteBuffer != null) {
                            mRGBByteBuffer = null;
                        }
                        mRGBByteBuffer = ByteBuffer.allocateDirect(mH264Decoder.getOutputByteSize());
                    }

                    mRGBByteBuffer.rewind();
                    mH264Decoder.decodeFrameToDirectBuffer(mRGBByteBuffer);
                    mStreamViewer.drawImage(mRGBByteBuffer, uiRenderWidth, uiRenderHeight);

                    // Captures a thumbnail once per queue, one second after the first
                    // software-decoded frame, giving the view time to show it.
                    if (!mHasThumbnailSaved) {
                        mHasThumbnailSaved = true;
                        mHandler.sendEmptyMessageDelayed(MSG_ID_GET_THUMBNAIL, 1000);
                    }
                }
            }

            // Writes the H.264 frame from the shared buffer while recording, even if the surface
            // was not ready for drawing.
            synchronized (mMP4RecorderSyncObj) {
                if (mMP4Recorder != null && mIsRecording) {
                    mMP4Recorder.writeVideoData(mH264ByteBuffer, length, timestamp);
                }
            }

            return true;
        }
    }

    /* Audio recorder */
    private Runnable mRecordAudioRunnable = new Runnable() {
        // Captures microphone audio at 16000 Hz mono in 320-byte frames. It runs at urgent audio
        // priority until mIsAudioRecordThreadRun is cleared, and sends frames only while unmuted
        // with a live, non-terminating session.
        private final int AEC_FRAME_SIZE = 160;
        private AudioRecord mRecorder;
        private int mAudioBufSize;

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            try {
                mAudioBufSize = AudioRecord.getMinBufferSize(16000,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

                mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, mAudioBufSize * 2);

                byte[] audio = new byte[AEC_FRAME_SIZE * 2];
                short[] aecAudio = new short[AEC_FRAME_SIZE];

                mRecorder.startRecording();

                if (mRecorder != null) {
                    while (mIsAudioRecordThreadRun) {
                        int readLen = mRecorder.read(audio, 0, audio.length);

                        // Invalid-operation and bad-value reads are skipped and the loop retries.
                        // A read of 0 or ERROR ends the loop.
                        if (readLen == AudioRecord.ERROR_INVALID_OPERATION) {

                        } else if (readLen == AudioRecord.ERROR_BAD_VALUE) {

                        } else if (readLen == 0) {
                            break;
                        } else if (readLen == AudioRecord.ERROR) {
                            break;
                        } else {
                            if (!mIsMicrophoneMute) {
                                // Decodes the frame as little-endian samples, runs echo
                                // cancellation and noise suppression on it, and then writes the
                                // cleaned samples back over the same bytes before sending.
                                ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(aecAudio);
                                mApm.SetStreamDelay(30);
                                mApm.ProcessCaptureStream(aecAudio, 0);

                                if (mEasyCamApi != null && mHandle >= 0) {
                                        if (!mIsTerminating) {
                                            ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(aecAudio);
                                            mEasyCamApi.sendTalkData(mHandle, audio, audio.length, 0, mSequence);
                                            // Advances the sequence only for frames actually sent.
                                            mSequence++;
                                        }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Stops the recorder only if it initialized, then releases it whether or not that stop
            // happened.
            if (mRecorder != null) {
                if (mRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
                    mRecorder.stop();
                }
                if (mRecorder != null) {
                    mRecorder.release();
                }
            }
        }
    };

    /**
     * Asks the firmware server whether an update exists. onProgressUpdate gets one of the three
     * case codes plus, for an available update, the version name, download URL and release note.
     */
    private class ECCheckFWUpgradeInfoTask extends AsyncTask<Void, Object, Void> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread and shows the shared progress dialog. The first progress
            // update dismisses it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setMessage(getString(R.string.doorbell_setting_dev_info_checking_latest_fw));
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Builds a GET query from product name, model name, firmware version code and UID. The
            // language is sent as cn when the locale language ends with zh and en otherwise. The
            // connect timeout is 10000 ms.
            try {
                StringBuilder sb = new StringBuilder("https://firmware.example:8080/fw/check.php?");
                sb.append("product_name=").append(mProductName);
                sb.append("&model_name=").append(mModelName);
                sb.append("&version_code=").append(mVersionCode);
                sb.append("&uid=").append(mUid);
                sb.append("&lg=");

                Configuration config = getResources().getConfiguration();
                if (config.locale.getLanguage().endsWith("zh")) {
                    sb.append("cn");
                } else {
                    sb.append("en");
                }

                URL url = new URL(sb.toString());
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setConnectTimeout(10000);

                int respCode = urlConnection.getResponseCode();
                // Any status other than 200, and any exception including JSON errors, reports
                // CASE_CHECK_FW_INFO_FAIL.
                if (respCode == HttpURLConnection.HTTP_OK) {
                    InputStream ins = urlConnection.getInputStream();
                    String jContent = streamToString(ins);
                    JSONObject jObject = new JSONObject(jContent);
                    int hasNewVer = jObject.getInt("has_new_version");
                    // has_new_version equal to 1 publishes the version name, URL and release note
                    // as params 1 to 3. Any other value means no upgrade.
                    if (hasNewVer == 1) {
                        String upgradeVersionName = jObject.getString("version_name");
                        String downloadURL = jObject.getString("download_url");
                        String releaseNote = jObject.getString("release_note");
                        publishProgress(CASE_NEED_UPGRADE, upgradeVersionName, downloadURL, releaseNote);
                    } else {
                        publishProgress(CASE_NO_NEED_UPGRADE);
                    }
                } else {
                    publishProgress(CASE_CHECK_FW_INFO_FAIL);
                }
            } catch (Exception ex) {
                publishProgress(CASE_CHECK_FW_INFO_FAIL);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(final Object... params) {
            mProgressDialog.dismiss();

            // params[0] is always the case code, and params 1 to 3 exist only for
            // CASE_NEED_UPGRADE.
            int type = (int) params[0];

            switch (type) {
                case CASE_CHECK_FW_INFO_FAIL:
                    showErrorDialog(getString(R.string.doorbell_setting_dev_info_get_ota_info_fail));
                    break;

                case CASE_NO_NEED_UPGRADE:
                    if (getActivity() != null) {
                        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getContext());
                        builder.setTitle(R.string.doorbell_setting_dev_info_upgrade_info_title);
                        builder.setMessage(R.string.doorbell_setting_dev_info_no_need_upgrade_msg);
                        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }
                    break;

                case CASE_NEED_UPGRADE:
                    if (getActivity() != null) {
                        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getContext());
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(R.string.doorbell_setting_dev_info_need_upgrade_msg1));
                        // The prompt is the first message, then "V" plus the version, a blank
                        // line, the release note, another blank line, and the closing message.
                        sb.append("V").append(params[1]);
                        sb.append("\n\n");
                        sb.append(params[3]);
                        sb.append("\n\n");
                        sb.append(getString(R.string.doorbell_setting_dev_info_need_upgrade_msg2));
                        builder.setTitle(R.string.doorbell_setting_dev_info_upgrade_info_title);
                        builder.setMessage(sb.toString());
                        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ECFWUpgradeParam fwUpgradeParam = new ECFWUpgradeParam();
                                // Confirming sends the URL from params[2] to the device as an
                                // upgrade command. A negative send result shows the unknown-reason
                                // error.
                                fwUpgradeParam.setFWDownloadUrl((String) params[2]);
                                ECFWUpgradeCommand command = new ECFWUpgradeCommand(mHandle, fwUpgradeParam);
                                if (ECCommander.getInstance().send(command) >= 0) {
                                    new AlertDialog.Builder(getContext(), R.style.CustomAlertDialogStyle)
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .setTitle(R.string.doorbell_setting_dev_info_fw_upgrade_alert_title)
                                            .setMessage(R.string.doorbell_setting_dev_info_fw_upgrade_alert_msg)
                                            .setCancelable(false)
                                            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface di, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                } else {
                                    showErrorDialog(getString(R.string.Unknown_Reason));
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
                    break;
            }
        }

        /**
         * Shows an error dialog with an OK button, only while attached.
         */
        private void showErrorDialog(String msg) {
            if (getActivity() != null) {
                new AlertDialog.Builder(getContext(), R.style.CustomAlertDialogStyle)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.Unfortunately)
                        .setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }

        /**
         * Case codes passed as params[0] from doInBackground to onProgressUpdate.
         */
        static private final int CASE_CHECK_FW_INFO_FAIL = 1;
        static private final int CASE_NO_NEED_UPGRADE = 2;
        static private final int CASE_NEED_UPGRADE = 4;
    }

    /**
     * Reads the stream in 1024-byte chunks until read returns -1, closes it, and decodes the bytes
     * with the platform default charset. Any exception returns null, which makes the JSONObject
     * constructor throw and the caller report a failed check.
     */
    private String streamToString(InputStream is) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            while (true) {
                int size = is.read(data);
                if (size == -1) {
                    break;
                }

                bo.write(data, 0, size);
            }
            bo.close();
            is.close();
            return new String(bo.toByteArray());
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Shows sizes of 1024 MB or more in G with one decimal and smaller sizes in whole M. For
     * example, 30436 shows 29.7G and 512 shows 512M. The format button opens a confirmation
     * dialog.
     */
    private void showSdCardFormatDlg(int totalMB, int freeMB) {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getContext());
        builder.setTitle(R.string.remote_sd_card_info);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.test_tool_sd_info_dlg, null);
        final TextView btnSdFormat = view.findViewById(R.id.btn_foramt_sd_card);
        final TextView tvFreeMB = view.findViewById(R.id.sd_info_dlg_free_size);
        final TextView tvTotalMB = view.findViewById(R.id.sd_info_dlg_total_size);

        builder.setContentView(view);
        if (totalMB >= 1024) {
            tvTotalMB.setText(String.format(Locale.getDefault(), "%.1fG", (float) totalMB / 1024));
        } else {
            tvTotalMB.setText(String.format(Locale.getDefault(), "%dM", totalMB));
        }

        if (freeMB >= 1024) {
            tvFreeMB.setText(String.format(Locale.getDefault(), "%.1fG", (float) freeMB / 1024));
        } else {
            tvFreeMB.setText(String.format(Locale.getDefault(), "%dM", freeMB));
        }
        btnSdFormat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getContext());
                builder.setTitle(R.string.remote_sd_card_format);
                builder.setMessage(R.string.remote_sd_card_format_alert);
                builder.setPositiveButton(R.string.remote_sd_card_format_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mProgressDialog.setMessage(getString(R.string.remote_sd_card_formating));
                        mProgressDialog.show();

                        // The callback updates the same text views in this dialog with the sizes
                        // reported after formatting, or shows a failure toast.
                        final EasyCamSdFormatCommand command = new EasyCamSdFormatCommand(mHandle, new ECSdFormatParam(),
                                new SdFormatCallback() {
                                    @Override
                                    public void onFormated(int result, int totalMB, int freeMB) {
                                        mProgressDialog.dismiss();
                                        if (result == ECSdFormatParam.SD_FORMAT_RESULT_SUCCESS) {
                                            if (totalMB >= 1024) {
                                                tvTotalMB.setText(String.format(Locale.getDefault(), "%.1fG", (float) totalMB / 1024));
                                            } else {
                                                tvTotalMB.setText(String.format(Locale.getDefault(), "%dM", totalMB));
                                            }

                                            if (freeMB >= 1024) {
                                                tvFreeMB.setText(String.format(Locale.getDefault(), "%.1fG", (float) freeMB / 1024));
                                            } else {
                                                tvFreeMB.setText(String.format(Locale.getDefault(), "%dM", freeMB));
                                            }

                                            ActivtyUtil.openToast(getContext(), getString(R.string.remote_sd_card_format_success));
                                        } else {
                                            ActivtyUtil.openToast(getContext(), getString(R.string.remote_sd_card_format_fail));
                                        }
                                    }
                                });
                        // A negative send result means the command never went out, so the dialog
                        // and toast are handled here.
                        if (ECCommander.getInstance().send(command) < 0) {
                            mProgressDialog.dismiss();
                            ActivtyUtil.openToast(getContext(), getString(R.string.remote_sd_card_format_fail));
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
        });
        CustomAlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private class Snapshot extends SnapshotTask {
        /**
         * A background snapshot task whose result code 0 means saved. Any other code is appended
         * to the failure toast.
         */
        private Snapshot(Context context, String uid, Bitmap snapshot) throws NullPointerException {
            super(context, uid, snapshot);
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (getActivity() != null) {
                // Cancels the previous snapshot toast so rapid snapshots do not queue several
                // messages.
                if (mSnapShotToast != null) {
                    mSnapShotToast.cancel();
                }

                if (result.intValue() == 0) {
                    mSnapShotToast = Toast.makeText(getActivity(), getActivity().getString(R.string.Snapshot_OK), Toast.LENGTH_SHORT);
                    mSnapShotToast.show();
                } else {
                    String failMsg = getActivity().getString(R.string.Snapshot_Fail) + "(" + result + ")";
                    Log.e("LinkBell", "Snap fail:" + failMsg);
                    mSnapShotToast = Toast.makeText(getActivity(), failMsg, Toast.LENGTH_SHORT);
                    mSnapShotToast.show();
                }

                mBtnSnap.setSelected(false);
                mBtnSnapLand.setSelected(false);
            }
        }
    }

    private class EasyCamGetPIRInfoCommand extends ECGetPIRInfoCommand {
        /**
         * Asks for motion sensor state after device info arrives. The only visible effect is a
         * toast when the sensor is disabled, and failures are ignored.
         */
        EasyCamGetPIRInfoCommand(int handle, ECPIRInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECGetPIRInfoCommand command, ECPIRInfoParam param) {
            if (getActivity() != null) {
                if (!param.isEnable()) {
                    ActivtyUtil.openToast(getActivity(), getString(R.string.pir_close_state_prompt));
                }
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {

        }
    }

    private class DevInfoSetCommand extends ECDevInfoSetCommand {
        /**
         * Sends language and time to the device without waiting for a reply; both callbacks are
         * empty.
         */
        DevInfoSetCommand(int handle, ECDevInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandFail(int errorCode) {

        }

        @Override
        protected void onCommandSuccess(ECDevInfoSetCommand command, ECDevInfoParam param) {

        }
    }

    private class EasyCamDevInfoGetCommand extends ECDevInfoGetCommand {
        /**
         * Device-info reply handler, which drives most of the post-connect UI. After its work it
         * issues the PIR info request.
         */
        EasyCamDevInfoGetCommand(int handle, ECDevInfoParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECDevInfoGetCommand command, ECDevInfoParam param) {
            Log.d("LinkBell", "ECDevInfoGetCommand onCommandSuccess, fwVer:" + param.getFWVerCode());
            if (mListener != null) {
                // Station types do not report their firmware version to the host.
                if(!(mDevType >= 768 && mDevType <= 772)) {
                    mListener.onVideoFragmentInteraction(COMMAND_ID_SAVE_FW_VER, param);
                }
            }

            mBatteryView.setVisibility(View.VISIBLE);

            // The third argument is 1 when the device reports CW2015 support and 0 otherwise; the
            // charging flag is true only when mIsCharging is 1.
            if (param.getSupportCW2015() == 1) {
                mBatteryView.setBatteryPercent(mIsCharging == 1, mbatPercent, 1);
            } else {
                mBatteryView.setBatteryPercent(mIsCharging == 1, mbatPercent, 0);
            }
            mVersionCode = param.getFWVerCode();

            mTFCardFreeMB = param.getSdFreeMB();
            mTFCardTotalMB = param.getSdTotalMB();

            mBtnFWUpgrade.setEnabled(true);
            mBtnTFInfo.setEnabled(true);

            // Shows the lock-1 row when the device itself reports model M6ProL or D1, whatever
            // model name was passed in.
            if (param.getModelName().equals("M6ProL") || param.getModelName().equals("D1")) {
                mLayoutOpenLock.setVisibility(View.VISIBLE);
                mLayoutOpenLockLand1.setVisibility(View.VISIBLE);
            }

            Log.d("LinkBell", "Total:" + mTFCardTotalMB + ",Free:" + mTFCardFreeMB);

            // Time sync runs only in LAN test mode, through MSG_ID_SYNC_TIME.
            if (AppConstants.isLanTestMode) {
                mHandler.sendEmptyMessage(MSG_ID_SYNC_TIME);
            }

            ECCommander.getInstance().send(new EasyCamGetPIRInfoCommand(mHandle, new ECPIRInfoParam()));
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "ECDevInfoGetCommand onCommandFail, errorCode:" + errorCode);
            if (getActivity() != null) {
                // On failure the battery view still appears, using the connect-time values and the
                // third argument 0.
                mBatteryView.setVisibility(View.VISIBLE);
                mBatteryView.setBatteryPercent(mIsCharging == 1, mbatPercent, 0);
            }
        }
    }

    private class EasyCamOpenLockCommand extends ECOpenLockCommand{

        /**
         * Restores the lock button pair matching the lock index, 0 or 1, with the closed icon. The
         * failure handler does the same, so the button is usable again either way.
         */
        EasyCamOpenLockCommand(int handle, ECOpenLockParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECOpenLockCommand command, ECOpenLockParam param) {
            if( param.getLock() == 0 ){
                mBtnOpenLock1.setEnabled(true);
                mBtnOpenLock1Land.setEnabled(true);
                mBtnOpenLock1.setBackgroundResource(R.drawable.ic_open_lock_closed);
                mBtnOpenLock1Land.setBackgroundResource(R.drawable.ic_open_lock_closed);
            }else if(param.getLock() == 1){
                mBtnOpenLock2.setEnabled(true);
                mBtnOpenLock2Land.setEnabled(true);
                mBtnOpenLock2.setBackgroundResource(R.drawable.ic_open_lock_closed);
                mBtnOpenLock2Land.setBackgroundResource(R.drawable.ic_open_lock_closed);
            }
        }

        protected void onCommandFail(int errorCode, ECOpenLockParam param) {
            if( param.getLock() == 0 ){
                mBtnOpenLock1.setEnabled(true);
                mBtnOpenLock1Land.setEnabled(true);
                mBtnOpenLock1.setBackgroundResource(R.drawable.ic_open_lock_closed);
                mBtnOpenLock1Land.setBackgroundResource(R.drawable.ic_open_lock_closed);
            }else if(param.getLock() == 1){
                mBtnOpenLock2.setEnabled(true);
                mBtnOpenLock2Land.setEnabled(true);
                mBtnOpenLock2.setBackgroundResource(R.drawable.ic_open_lock_closed);
                mBtnOpenLock2Land.setBackgroundResource(R.drawable.ic_open_lock_closed);
            }
        }
    }

    /**
     * Result sink for the SD format flow. It receives the format result code and the new total and
     * free sizes, which are 0 on failure.
     */
    interface SdFormatCallback {
        void onFormated(int result, int totalMB, int freeMB);
    }

    private class EasyCamSdFormatCommand extends ECSdFormatCommand {
        private SdFormatCallback mCallback;

        /**
         * Keeps the dialog's callback. Both handlers report only while the fragment is attached.
         */
        EasyCamSdFormatCommand(int handle, ECSdFormatParam param, SdFormatCallback callback) {
            super(handle, param);
            mCallback = callback;
        }

        @Override
        protected void onCommandSuccess(ECSdFormatCommand command, ECSdFormatParam param) {
            if (getActivity() != null) {
                if (param.getFormatRet() == ECSdFormatParam.SD_FORMAT_RESULT_SUCCESS) {
                    mCallback.onFormated(ECSdFormatParam.SD_FORMAT_RESULT_SUCCESS, param.getSdTotalMB(), param.getSdFreeMB());
                } else {
                    mCallback.onFormated(param.getFormatRet(), 0, 0);
                }
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            if (getActivity() != null) {
                mCallback.onFormated(ECSdFormatParam.SD_FORMAT_RESULT_FAIL_UNKOWN, 0, 0);
            }
        }
    }

    private class EasyCamFactoryDataGetCommand extends ECFactoryDataSetCommand {
        /**
         * Sends factory data and reports the result: 0 gives a success toast, and any other result
         * or a send failure shows an alert with the code.
         */
        EasyCamFactoryDataGetCommand(int handle, ECFactoryDataParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECFactoryDataSetCommand command, ECFactoryDataParam param) {
            Log.d("LinkBell", "ECFactoryDataSetCommand onCommandSuccess");
            if (getActivity() != null) {
                mProgressDialog.dismiss();
                if (param.getResult() == 0) {
                    ActivtyUtil.openToast(getContext(), "UID烧录成功");
                } else {
                    ActivtyUtil.showAlert(getContext(), "烧录失败", "UID烧录失败，错误码:" + param.getResult(), "OK");
                }
            }
        }

        @Override
        protected void onCommandFail(int errorCode) {
            Log.e("LinkBell", "ECFactoryDataSetCommand onCommandFail, errorCode:" + errorCode);
            if (getActivity() != null) {
                mProgressDialog.dismiss();
                ActivtyUtil.showAlert(getContext(), "烧录失败", "UID烧录失败，错误码:" + errorCode, "OK");
            }
        }
    }

    private class TalkOnOffControlCommand extends ECTalkControlCommand {
        /**
         * Talk command reply handler. A reply with the close flag set is the first step of opening
         * and immediately sends the enable command. Otherwise it updates the microphone mute flag
         * and restores the buttons.
         */
        TalkOnOffControlCommand(int handle, ECTalkControlParam param) {
            super(handle, param);
        }

        @Override
        protected void onCommandSuccess(ECTalkControlCommand command, ECTalkControlParam param) {
            Log.d("LinkBell", "Talk on off success, enalbe:" + param.getIsEnable());

            if (param.ismIsClose()) {
                onMicEnabled(true, false);
                return;
            }

            // The microphone sends audio only after a reply whose enable flag is true.
            mIsMicrophoneMute = !param.getIsEnable();
            mBtnTalk.setEnabled(true);
            mBtnTalkYLT.setEnabled(true);
            mBtnTalkLand.setEnabled(true);

            mTalkCircleProgressView.setVisibility(View.INVISIBLE);
            mLandTalkCircleProgressView.setVisibility(View.INVISIBLE);

            // Results 1 and -1 select the buttons to match the enable flag. Any other result shows
            // them in the opposite state and shows the busy toast.
            if (param.getOpenTalkResult() == 1 || param.getOpenTalkResult() == -1) {
                if (getActivity() != null) {
                    mBtnTalk.setSelected(param.getIsEnable());
                    mBtnTalkYLT.setSelected(param.getIsEnable());
                    mBtnTalkLand.setSelected(param.getIsEnable());
                }
            } else {
                if (getActivity() != null) {
                    mBtnTalk.setSelected(!param.getIsEnable());
                    mBtnTalkYLT.setSelected(!param.getIsEnable());
                    mBtnTalkLand.setSelected(!param.getIsEnable());

                    ActivtyUtil.openToast(getContext(), getString(R.string.talk_is_busy));
                }
            }

        }

        @Override
        protected void onCommandFail(int errorCode, ECTalkControlParam param) {
            if (getActivity() != null) {
                // A failed close step still moves on to the enable command, as the success path
                // does.
                if (param.ismIsClose()) {
                    onMicEnabled(true, false);
                    return;
                }

                mTalkCircleProgressView.setVisibility(View.INVISIBLE);
                mLandTalkCircleProgressView.setVisibility(View.INVISIBLE);

                mBtnTalk.setEnabled(true);
                mBtnTalkYLT.setEnabled(true);
                mBtnTalkLand.setEnabled(true);
                // On failure the buttons show the opposite of what was requested, and the toast
                // includes the error code.
                mBtnTalk.setSelected(!param.getIsEnable());
                mBtnTalkYLT.setSelected(!param.getIsEnable());
                mBtnTalkLand.setSelected(!param.getIsEnable());

                String failMsg = getString(R.string.talk_do_failed) + "(" + errorCode + ")";
                Toast.makeText(getActivity(), failMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
