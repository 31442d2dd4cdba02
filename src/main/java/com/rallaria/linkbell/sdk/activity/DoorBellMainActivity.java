/*
 * Main screen that loads the saved doorbell and station records from the local database into
 * mDeviceList, shows them through DeviceListAdapter and sends each row button to another screen.
 * Worker threads (online-status callbacks, firmware checks, subscribe and delete calls, the
 * network probe) change the shared list under mDeviceListSyncObj and post message IDs to
 * MyHandler, whose handleMsg updates views on the main thread. Type-14 station rows are queried
 * over a peer connection whose handle is kept in mLineId: start, then one command, then
 * terminateConnection, which resets the handle to -1. onResume reloads the list, renews old push
 * subscriptions once per creation and starts the ten-second network probe, which onPause stops.
 */
package com.rallaria.linkbell.sdk.activity;

import android.Manifest;
import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ESDevListParam;
import com.rallaria.easycamsdk.ESGetDevListCommand;
import com.rallaria.easycamsdk.ESPeerConnector;
import com.rallaria.easycamsdk.ESdeleteDevCommand;
import com.rallaria.easycamsdk.ESdeleteDevParam;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.AppConstants;
import com.rallaria.linkbell.sdk.LinkBellSdk;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.DeviceListAdapter;
import com.rallaria.linkbell.sdk.model.DeviceItemInfo;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.FileCache;
import com.rallaria.linkbell.sdk.util.ImageFileCache;
import com.rallaria.linkbell.sdk.util.MobileInfoUtils;
import com.rallaria.linkbell.sdk.util.Paths;
import com.rallaria.linkbell.sdk.util.VerticalSwipeRefreshLayout;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Activity that owns the device list, the drawer menu, the shared busy dialog, the station peer
 * connector and the background network probe; most asynchronous work ends by posting one of the
 * MSG_ID_* codes to mHandler.
 */
public class DoorBellMainActivity extends AppCompatActivity
{
    private DrawerLayout mDrawerLayout;
    /**
     * Device ListView; shown or hidden together with mSwipeRefreshContainer and opposite to
     * mNoDeviceAddedPrompt, depending on whether mDeviceList is empty.
     */
    private ListView lv_DevistList;

    /**
     * Backing list handed by reference to DeviceListAdapter, so getDeviceList clears and refills
     * this same object instead of assigning a new one; a new list here would leave the adapter
     * drawing stale rows. Status fields on its items are written from worker threads under
     * mDeviceListSyncObj.
     */
    private List<DeviceItemInfo> mDeviceList = new ArrayList<>();
    private DeviceListAdapter mDeviceListAdapter;
    private DevListDatabaseHelper mDbHelper;
    /**
     * File cache from which getDeviceList reads each row's thumbnail under the key "Thumbnail_" +
     * uid + "_large"; a missing entry leaves the row without an image.
     */
    private FileCache mThumbnailCache;
    /**
     * Pull-to-refresh wrapper around the list; its listener re-queries online status and restarts
     * firmware checks for every row.
     */
    private VerticalSwipeRefreshLayout mSwipeRefreshContainer;

    private LinearLayout mNoDeviceAddedPrompt;
    /**
     * One progress dialog shared by the subscribe, unsubscribe, delete and station-connection
     * flows; each finishing path checks isShowing before dismissing, so two flows overlapping
     * simply share the same dialog.
     */
    private ProgressDialog mBusyDialog;
    /**
     * Receiver registered in onCreate and unregistered, then nulled, in onDestroy; it wakes the
     * network probe and shows the solar-panel guide.
     */
    private NetworkConnectChangedReceiver mNetworkConnChangeListener;
    /**
     * Network error banner made visible or hidden by handleMsg; tapping it opens
     * NetworkDetectActivity with every device UID.
     */
    private RelativeLayout mLayoutNetworkError;
    /**
     * Loop flag for the network probe; set true in onResume just before a new thread starts and
     * false in onPause.
     */
    private boolean mIsNetworkDetectRun;
    /**
     * Most recent probe thread; older probe threads leave their loop once this field points at a
     * newer one, and interrupting it cuts the ten-second sleep short so the check reruns at once.
     */
    private Thread mNetworkDetectThread;
    /**
     * Connection opened by the current probe round; it is created inside mNetworkDetectUrlSyncObj
     * and disconnected in that round's finally block.
     */
    private HttpURLConnection mNetworkDetectUrlConnection;

    /**
     * Codes returned by getConnectivityStatus; any active network that is neither Wi-Fi nor mobile
     * is reported as TYPE_NOT_CONNECTED.
     */
    private static int TYPE_NOT_CONNECTED = 0;
    private static int TYPE_WIFI = 1;
    private static int TYPE_MOBILE = 2;

    /**
     * Lock held while device rows are reloaded or their online and firmware status fields are
     * changed or scanned by worker threads.
     */
    private final Object mDeviceListSyncObj = new Object();
    /**
     * Lock held while the probe creates its HttpURLConnection.
     */
    private final Object mNetworkDetectUrlSyncObj = new Object();
    /**
     * Time of the back press that last showed the exit toast; starting at 0 means the first press
     * always shows the toast instead of exiting.
     */
    private long exitTime = 0;
    /**
     * Set in onCreate and cleared by the first onResume that finds devices, so the 90-day
     * subscription renewal pass runs only once per activity creation.
     */
    private boolean isFirstRun = false;
    /**
     * Reason codes passed to terminateConnection and on to ECTerminateTask; only
     * TERMINATE_TYPE_FAIL changes the post-logout step, adding a delete-failed toast, while every
     * code dismisses the busy dialog.
     */
    private static final int TERMINATE_TYPE_FINISH = 0;
    private static final int TERMINATE_TYPE_FAIL = 2;

    private static final int TERMINATE_TYPE_RECONNECT = 3;
    private static final int TERMINATE_TYPE_SUCCESSED = 4;
    private static final int TERMINATE_TYPE_QUERY_DEVICE_SUCCESS = 5;
    private static final int TERMINATE_TYPE_QUERY_DEVICE_FAIL = 6;
    /**
     * Callback stored by the station delete confirmation; a new confirmation replaces any earlier
     * one.
     */
    private  DeleteSuccessListener mDeleteSuccessListener;

    /**
     * Single connector reused for every station query and delete; isConnecting together with
     * mLineId < 0 decides whether a new connection may be started.
     */
    private StationPeerConnector stationPeerConnector;

    /**
     * Callback type for a completed station paired-device delete; its body removes the entry from
     * the paired list and rewrites the station's database row.
     */
    public interface DeleteSuccessListener {
        void onClick();
    }


    /**
     * Replaces the stored delete callback; only one is kept at a time.
     */
    public void setDeleteSuccessListener(DeleteSuccessListener listener){
        mDeleteSuccessListener=listener;
    }



    /**
     * Runs on the main thread through MyHandler and applies UI changes requested by worker
     * threads; once the activity is finishing, every message is dropped.
     */
    public void handleMsg(Message msg){
        if(!isFinishing())
        {
            // Only redraws; the sender has already changed the list items, usually under
            // mDeviceListSyncObj.
            if (msg.what == MSG_ID_UPDATE_DEV_LIST)
            {
                mDeviceListAdapter.notifyDataSetChanged();
            }
            else if (msg.what == MSG_ID_SHOW_NETWORK_ERROR_PROMPT)
            {
                mLayoutNetworkError.setVisibility(View.VISIBLE);
            }
            else if (msg.what == MSG_ID_HIDE_NETWORK_ERROR_PROMPT)
            {
                mLayoutNetworkError.setVisibility(View.GONE);
            }
            else if (msg.what == MSG_ID_DELETE_DEVICE_SUCCESS)
            {
                // The worker has already removed the row from the database, so the list is
                // reloaded from there, then the empty-state views are toggled and a success toast
                // is shown.
                if(!isFinishing())
                {
                    if(mBusyDialog.isShowing())
                        mBusyDialog.dismiss();
                    updateDeviceList();

                    // Same empty-versus-list switch as in onActivityResult and onResume: with zero
                    // devices the prompt is shown and the list and swipe container are hidden.
                    if(mDeviceList.size()>0)
                    {
                        mNoDeviceAddedPrompt.setVisibility(View.GONE);
                        lv_DevistList.setVisibility(View.VISIBLE);
                        mSwipeRefreshContainer.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mNoDeviceAddedPrompt.setVisibility(View.VISIBLE);
                        lv_DevistList.setVisibility(View.GONE);
                        mSwipeRefreshContainer.setVisibility(View.GONE);
                    }

                    ActivtyUtil.openToast(this, getString(R.string.device_delete_success));
                }
            }
            else if (msg.what == MSG_ID_DELETE_DEVICE_FAILED)
            {
                if(!isFinishing())
                {
                    if(mBusyDialog.isShowing())
                        mBusyDialog.dismiss();
                    // msg.obj carries the UID that failed, so the retry button of the fail dialog
                    // can run unsubscribleMsgForDelete for the same device.
                    showDeleteDeviceFailDialog((String)msg.obj);
                }
            }
            else if (msg.what == MSG_ID_UNSUBSCRIBLE_MSG_SUCCESS)
            {
                // The worker already set mHasSetupDone through saveNotificationSubcribeStatus, so
                // only the busy dialog and a redraw remain.
                if(mBusyDialog.isShowing())
                    mBusyDialog.dismiss();
                mDeviceListAdapter.notifyDataSetChanged();
            }
            else if (msg.what == MSG_ID_UNSUBSCRIBLE_MSG_FAILED)
            {
                // Unsubscribe failed; the row keeps its old notification state and a toast reports
                // the failure.
                if(mBusyDialog.isShowing())
                    mBusyDialog.dismiss();
                ActivtyUtil.openToast(this, getString(R.string.doorbell_main_do_not_disturb_mode_enable_failed));
            }
            else if (msg.what == MSG_ID_SUBSCRIBLE_MSG_SUCCESS)
            {
                // Subscribe succeeded and the row's flag was already set to 1 on the worker, so
                // the list is redrawn to show it.
                if(mBusyDialog.isShowing())
                    mBusyDialog.dismiss();
                mDeviceListAdapter.notifyDataSetChanged();
            }
            else if (msg.what == MSG_ID_SUBSCRIBLE_MSG_FAILED)
            {
                if(mBusyDialog.isShowing())
                    mBusyDialog.dismiss();
                ActivtyUtil.openToast(this, getString(R.string.doorbell_main_do_not_disturb_mode_disable_failed));
            }
        }
    }

    /**
     * Message codes sent to mHandler; handleMsg compares msg.what against each, so the values must
     * stay distinct.
     */
    private final int MSG_ID_UPDATE_DEV_LIST = 0;
    private final int MSG_ID_SHOW_NETWORK_ERROR_PROMPT = 1;
    private final int MSG_ID_HIDE_NETWORK_ERROR_PROMPT = 2;
    private final int MSG_ID_DELETE_DEVICE_SUCCESS = 3;
    private final int MSG_ID_DELETE_DEVICE_FAILED = 4;
    private final int MSG_ID_SUBSCRIBLE_MSG_SUCCESS = 5;
    private final int MSG_ID_SUBSCRIBLE_MSG_FAILED = 6;
    private final int MSG_ID_UNSUBSCRIBLE_MSG_SUCCESS = 7;
    private final int MSG_ID_UNSUBSCRIBLE_MSG_FAILED = 8;

    /**
     * Handle of the current station peer connection, -1 when none; start is attempted only while
     * it is negative, and terminateConnection sets it back to -1 right after scheduling the
     * logout.
     */
    private int mLineId = -1;
    /**
     * Receives online query results; it is built in the constructor and registered with EasyCamApi
     * in onCreate.
     */
    private EasyCamApi.OnlineStatusQueryResultCallback mOnlineStatusQueryResultCallback;
    /**
     * UDP-blocked verdict kept across probe rounds; it changes only when the device statuses give
     * clear evidence either way, otherwise it keeps the previous value.
     */
    boolean isUDPBlocked = false;
    /**
     * Request code that onActivityResult checks for the HMS error-resolution result, which it only
     * logs.
     */
    private static final int REQUEST_HMS_RESOLVE_ERROR = 1000;
    public static final String EXTRA_RESULT = "intent.extra.RESULT";

    /**
     * Handler holding the activity weakly, so queued messages do not keep a destroyed activity
     * reachable; a message arriving after the activity was collected is dropped.
     */
    private static class MyHandler extends Handler {

        private WeakReference<DoorBellMainActivity> reference;

        private MyHandler(DoorBellMainActivity activity) {
            this.reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A null referent means the activity is gone and the message is ignored.
            DoorBellMainActivity activity = reference.get();
            if (activity != null) {
                activity.handleMsg(msg);
            }
        }
    }
    /**
     * Created during field initialization on the thread that builds the activity, so messages are
     * handled on that thread's looper, the main thread.
     */
    private MyHandler mHandler = new MyHandler(this);

    /**
     * Builds the online-status callback here because it captures mDeviceList, mDeviceListSyncObj
     * and mHandler from this instance.
     */
    public DoorBellMainActivity()
    {
        // Result handler for EasyCamApi.onlineStatusQuery; it sets the matching row's
        // mOnlineStatus under the list lock and then asks for a redraw through mHandler.
        mOnlineStatusQueryResultCallback = new EasyCamApi.OnlineStatusQueryResultCallback()
        {
            @Override
            public void onQueryResult(String uid, int result, int lastLoginSec)
            {
                Log.d("LinkBell", "[" + uid + "] online query result:" + result + ",lastLoginSec:" + lastLoginSec);
                synchronized (mDeviceListSyncObj)
                {
                    for(DeviceItemInfo deviceInfo : mDeviceList)
                    {
                        // Every row whose UID matches is updated, so duplicate UIDs all receive
                        // the same status.
                        if(deviceInfo.mUid.equals(uid))
                        {
                            // With result 0 the device counts as online only if its last login is
                            // within 0 to 90 seconds; for example 45 gives 1, while 120 or -1
                            // gives 0 (offline).
                            if(result == 0)
                            {
                                if(lastLoginSec < 0 || lastLoginSec > 90)
                                {
                                    deviceInfo.mOnlineStatus = 0;
                                }
                                else
                                {
                                    deviceInfo.mOnlineStatus = 1;
                                }
                            } else if (result != -1)
                            {
                                deviceInfo.mOnlineStatus = -3;
                            }
                        }
                    }
                }
                // Waking the probe makes it rerun its UDP judgement at once with the new status
                // instead of waiting out its sleep.
                if(mNetworkDetectThread != null)
                {
                    mNetworkDetectThread.interrupt();
                }

                mHandler.sendEmptyMessage(MSG_ID_UPDATE_DEV_LIST);
            }
        };
    }

    /**
     * Pull-to-refresh handler: resets each row's status and re-queries it, restarts firmware
     * checks and starts a station paired-device query when no connection is active.
     */
    private SwipeRefreshLayout.OnRefreshListener mOnlineStatusRefreshListener = new SwipeRefreshLayout.OnRefreshListener()
    {
        @Override
        public void onRefresh()
        {
            // The whole pass holds the list lock, so callback results for these rows wait until
            // every row has been reset.
            synchronized (mDeviceListSyncObj)
            {
                List<StationInfo> stationList=new ArrayList<>();
                for(DeviceItemInfo deviceInfo : mDeviceList)
                {
                    // In LAN test mode rows are marked online directly and no network query or
                    // firmware check is made.
                    if(AppConstants.isLanTestMode)
                    {
                        deviceInfo.mOnlineStatus = 1;
                    }
                    else
                    {
                        // -1 marks the query as pending until mOnlineStatusQueryResultCallback
                        // sets 0, 1 or -3.
                        deviceInfo.mOnlineStatus = -1;
                        EasyCamApi.getInstance().onlineStatusQuery(deviceInfo.mUid);
                        // A firmware check needs a positive version code and is skipped while one
                        // is running (-1), so repeated pulls do not stack checks for the same
                        // device.
                        if(deviceInfo.mVerCode > 0 && deviceInfo.mNewFWCheckStatus != -1)
                        {
                            new Thread(new ECCheckFWUpgradeInfoRunnable(deviceInfo.mUid,
                                    deviceInfo.mProductName, deviceInfo.mModelName, deviceInfo.mVerCode)).start();
                        }
                    }

                    // Type 14 rows are stations; their UID and password are collected so the
                    // paired-device list can be fetched.
                    if (deviceInfo.mDevType == 14){
                            StationInfo stationInfo=new StationInfo();
                            stationInfo.stationPassword=deviceInfo.mPassword;
                            stationInfo.stationUid=deviceInfo.mUid;
                        stationList.add(stationInfo);
                    }
                    Log.e("TAN","stationList "+stationList.size());
                    // A station query starts only when the connector is idle and no line handle is
                    // held; the handle returned by start is stored in mLineId and later used by
                    // GetDevListCommand.
                    if (stationList.size()>0&&!stationPeerConnector.isConnecting()&&mLineId<0){
                        for (StationInfo station : stationList) {
                            mLineId = stationPeerConnector.start(station.stationUid,station.stationPassword,"",1);
                        }

                    }
                }

                if(mDeviceListAdapter != null)
                    mDeviceListAdapter.notifyDataSetChanged();
            }

            // Results of the queries arrive later through the callback, so the spinner is stopped
            // right away rather than after they return.
            mHandler.sendEmptyMessage(MSG_ID_UPDATE_DEV_LIST);
            mSwipeRefreshContainer.setRefreshing(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Builds the whole screen: vendor-specific branding, drawer, adapter and click routing,
        // receiver registration, and the permission check that gates the service start.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doorbell_main);

        // Arms the one-time subscription renewal pass run by the next onResume.
        isFirstRun = true;

        // Database helper used by every load, update and delete in this class; closed in
        // onDestroy.
        mDbHelper = new DevListDatabaseHelper(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        NavigationView naviView = findViewById(R.id.main_navigation_view);

        mSwipeRefreshContainer = findViewById(R.id.swipe_container);

        lv_DevistList = findViewById(R.id.lv_device_list);

        FloatingActionButton fabAddDevice = findViewById(R.id.fb_doorbell_main_add_device);
        mNoDeviceAddedPrompt = findViewById(R.id.layout_no_device_promopt);
        mLayoutNetworkError = findViewById(R.id.layout_doorbell_main_network_error);
         // Created before onResume can run, because onResume and the refresh listener call
         // isConnecting and start on it.
         stationPeerConnector = new StationPeerConnector();

        // Only two vendor builds recolor the add button; every other vendor keeps the layout's
        // default tint.
        if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_KODAK))
        {
            fabAddDevice.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.buttonColorKodak)));
        }
        else if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_BESTHOME))
        {
            fabAddDevice.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.buttonColorBestHome)));
        }
        // Passing null removes the menu's icon tint so the drawer icons keep their own colors.
        naviView.setItemIconTintList(null);

        // Drawer items are shown or hidden by comparing LinkBellSdkConfig.OEM_VENDOR with the
        // vendor constants; the FAQ entry appears for a single vendor only.
        MenuItem menuFAQ = naviView.getMenu().findItem(R.id.drawer_menu_id_faq);
        if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_SAFE2HOME))
        {
            menuFAQ.setVisible(true);
        }
        else
            menuFAQ.setVisible(false);

        // The test tool entry stays visible only in the test-tool vendor build.
        if(!LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_TEST_TOOL))
        {
            naviView.getMenu().findItem(R.id.drawer_menu_id_test_tool).setVisible(false);
        }

        // Feedback entry visible for the listed vendors; its handler picks the mail address per
        // vendor.
        MenuItem menuFeedBack = naviView.getMenu().findItem(R.id.drawer_menu_id_feedback);
        if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_NONE)
                || LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_THINK_PROTECTION)
                || LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_IPLINK)
                || LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_SAFE2HOME)
                || LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_METZLER)
                || LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ACEVIEWER))
        {
            menuFeedBack.setVisible(true);
        }
        else
        {
            menuFeedBack.setVisible(false);
        }

        // Only hides the messages entry for the listed vendors; for any other vendor the entry
        // keeps the visibility given in the menu resource.
        MenuItem menuMessage = naviView.getMenu().findItem(R.id.drawer_menu_id_message);
        if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_THINK_PROTECTION)
                || LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_METZLER)
                || LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_NONE)
                || LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_BESTHOME)
                || LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_SAFE2HOME)
                || LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ACEVIEWER))
        {
            menuMessage.setVisible(false);
        }

        // The diagnosis entry is hidden for every vendor, though its handler remains in
        // mOnNaviViewSelectedListener.
        MenuItem menuFcmDiag = naviView.getMenu().findItem(R.id.drawer_menu_id_fcm_diagnosis);
        menuFcmDiag.setVisible(false);

        if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_METZLER))
        {
            MenuItem menuShop = naviView.getMenu().findItem(R.id.drawer_menu_id_shop);
            menuShop.setVisible(true);
        }

        // Drawer header: app name from Paths.getAppName, with a vendor-specific background and,
        // for several vendors, the name text hidden.
        View naviViewHeader = naviView.getHeaderView(0);
        TextView tvAppName = naviViewHeader.findViewById(R.id.main_navigation_view_header_app_name);
        ImageView ivNaviHeaderBg = naviViewHeader.findViewById(R.id.main_navigation_view_header_bg);
        tvAppName.setText(Paths.getAppName(this));
        if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_PUREBELL))
        {
            ivNaviHeaderBg.setImageResource(R.drawable.navi_view_header_bg_purebell);
            tvAppName.setText("VENDOR G");
        }
        else if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_NVDP))
        {
            ivNaviHeaderBg.setImageResource(R.drawable.navi_view_header_bg_nvdp);
        }
        else if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_KODAK))
        {
            ivNaviHeaderBg.setImageResource(R.drawable.navi_view_header_bg_kodak);
            tvAppName.setVisibility(View.GONE);
        }
        else if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_THINK_PROTECTION))
        {
            tvAppName.setVisibility(View.GONE);
        }
        else if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_SAFE2HOME))
        {
            tvAppName.setVisibility(View.GONE);
        }
        else if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_IPLINK))
        {
            tvAppName.setVisibility(View.GONE);
        }
        else if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_BESTHOME))
        {
            ivNaviHeaderBg.setImageResource(R.drawable.navi_best_home_bg);
            tvAppName.setVisibility(View.GONE);
        }
        else if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ACEVIEWER))
        {
            ivNaviHeaderBg.setImageResource(R.drawable.navi_ace_viewer_bg);
            tvAppName.setVisibility(View.GONE);
        }

        // Four colors cycle in the refresh spinner; the listener below handles the pull.
        mSwipeRefreshContainer.setColorSchemeResources(android.R.color.holo_orange_dark,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        mSwipeRefreshContainer.setOnRefreshListener(mOnlineStatusRefreshListener);

        // Must exist before onResume calls getDeviceList, which reads thumbnails from it.
        mThumbnailCache = new FileCache(this);

        toolbar.setTitle(Paths.getAppName(this));
        // The toolbar becomes the action bar so onCreateOptionsMenu can inflate the add item into
        // it.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        this.mDrawerLayout = findViewById(R.id.drawer);
        // Links the toolbar's navigation button to the drawer; syncState sets the icon to match
        // the drawer's current open or closed state.
        ActionBarDrawerToggle mDrawerToggle= new ActionBarDrawerToggle(this,mDrawerLayout,toolbar, R.string.drawer_open, R.string.drawer_close);
        mDrawerToggle.syncState();
        mDrawerLayout.addDrawerListener(mDrawerToggle);


        // The busy dialog is created once here and reconfigured by each flow before it is shown.
        mBusyDialog = new ProgressDialog(this);

        naviView.setNavigationItemSelectedListener(mOnNaviViewSelectedListener);

        // The adapter gets mDeviceList by reference and reports button taps with a button ID; the
        // row position comes from the view's tag.
        mDeviceListAdapter = new DeviceListAdapter(this, mDeviceList, new DeviceListAdapter.DeviceListOnClickListener()
        {
            @Override
            public void OnClick(View v, int buttonId)
            {
                // The adapter stores the row position as the tag of the tapped view; all branches
                // below index mDeviceList with it.
                int position = (Integer)v.getTag();
                if(buttonId == DeviceListAdapter.DEV_LIST_BTN_THUMBNAIL)
                {
                    String devName = mDeviceList.get(position).mDevName;
                    String uid = mDeviceList.get(position).mUid;
                    String username = mDeviceList.get(position).mUserName;
                    String password = mDeviceList.get(position).mPassword;
                    String lockId = mDeviceList.get(position).mLockId;

                    Intent intent = new Intent(DoorBellMainActivity.this, RingActivity.class);
                    intent.putExtra("FROM", "DEVICE_LIST");
                    intent.putExtra("DEV_NAME", devName);
                    intent.putExtra("UID", uid);
                    intent.putExtra("USERNAME", username);
                    intent.putExtra("PASSWORD", password);
                    intent.putExtra("LOCK_ID", lockId);
                    startActivity(intent);
                }
                else if(buttonId == DeviceListAdapter.DEV_LIST_BTN_DELETE)
                {
                    // Deleting a plain device: empty password, isStation false and no paired list,
                    // so the confirm button takes the unsubscribe-then-delete path.
                    showDeleteDeviceAlertDialog(mDeviceList.get(position).mUid,"",false,null,0);
                }
                else if(buttonId == DeviceListAdapter.DEV_LIST_BTN_SETTING)
                {
                    Log.d("LinkBell", "Setting button clicked");
                    Intent intent = new Intent(DoorBellMainActivity.this, DoorBellSettingActivity.class);
                    intent.putExtra("UID", mDeviceList.get(position).mUid);
                    intent.putExtra("DEV_NAME", mDeviceList.get(position).mDevName);
                    intent.putExtra("DEV_TYPE",mDeviceList.get(position).mDevType);
                    intent.putExtra("NEW_FW",mDeviceList.get(position).mNewFWCheckStatus);
                    // Stations open settings without a transition; other devices use a
                    // shared-element transition on the row image named "testImg", and
                    // getViewByPosition supplies a view even when the row is off screen.
                    if(mDeviceList.get(position).mDevType==14){
                        startActivity(intent);
                    }else {
                        startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(DoorBellMainActivity.this,
                                getViewByPosition(position,lv_DevistList).findViewById(R.id.iv_device_list_item_img), "testImg").toBundle());

                    }
                }
                else if(buttonId == DeviceListAdapter.DEV_LIST_BTN_REMOTE_PLAYBACK)
                {
                    Log.d("LinkBell", "remote play button clicked");
                    Intent intent = new Intent(DoorBellMainActivity.this, RemoteSdCardActivity.class);
                    intent.putExtra("UID", mDeviceList.get(position).mUid);
                    startActivity(intent);
                }
                else if(buttonId == DeviceListAdapter.DEV_LIST_BTN_ALARM)
                {
                    Log.d("LinkBell", "alarm button clicked");
                    Intent intent = new Intent(DoorBellMainActivity.this, PIRSettingActivity.class);
                    intent.putExtra("UID", mDeviceList.get(position).mUid);
                    intent.putExtra("DEV_TYPE",mDeviceList.get(position).mDevType);
                    startActivity(intent);
                }
                else if(buttonId == DeviceListAdapter.DEV_LIST_BTN_LIGHT_SETTING)
                {
                    Log.d("LinkBell", "light setting button clicked");
                    Intent intent = new Intent(DoorBellMainActivity.this, LightSettingActivity.class);
                    intent.putExtra("UID", mDeviceList.get(position).mUid);
                    startActivity(intent);
                }
                else if(buttonId == DeviceListAdapter.DEV_LIST_BTN_DISTURB)
                {
                    // mHasSetupDone 0 means push is not subscribed, so tapping subscribes again on
                    // a worker thread; otherwise a confirmation dialog unsubscribes, turning
                    // do-not-disturb on.
                    if(mDeviceList.get(position).mHasSetupDone == 0)
                    {
                        mBusyDialog.setMessage(getString(R.string.add_device_step3_subscribing_notification));
                        mBusyDialog.setCanceledOnTouchOutside(false);
                        mBusyDialog.setCancelable(false);
                        mBusyDialog.show();

                        // The worker calls toSubscribleMsg, which posts a success or failure
                        // message that dismisses the busy dialog.
                        Runnable runnable = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                toSubscribleMsg(mDeviceList.get(position).mUid, mDeviceList.get(position).mDevName, mDeviceList.get(position).mNotficationToken,false);
                            }
                        };
                        new Thread(runnable).start();
                    }
                    else
                    {
                        showEnableDisturbAlertDialog(mDeviceList.get(position).mUid);
                    }
                }
            }
        });
        lv_DevistList.setAdapter(mDeviceListAdapter);
        lv_DevistList.setVerticalScrollBarEnabled(false);
        lv_DevistList.setOnItemClickListener(mDeviceListItemClickListener);
        // Station sub-row callback: position indexes pairedDevList (the devices paired to the
        // station), stationPosition indexes mDeviceList for the station's UID and password; the
        // action number chooses the screen.
        mDeviceListAdapter.setOnStationItemClickListener( (position, action, stationPosition,pairedDevList) ->
        {
            Log.d("TAN",  "position "+position+"--"+action );

            switch (action)
            {
                // Live view of a paired device goes through the station: the station UID and
                // password plus the device's MAC and serial number; the MAC may be null.
                case 0:

                    String devName=pairedDevList.get(position).mDevName;
                    String devMac=null;
                    if (pairedDevList.get(position).mDevMac != null){
                         devMac=pairedDevList.get(position).mDevMac;
                    }
                    String devSn=pairedDevList.get(position).mDevSn;
                    String password=mDeviceList.get(stationPosition).mPassword;
                    String uid=mDeviceList.get(stationPosition).mUid;
                    Log.d("TAN","devName，"+devName+"--devMac,"+devMac+"--devSn,"+devSn);
                    Intent intent1 = new Intent(this, RingActivity.class);
                    intent1.putExtra("FROM", "DEVICE_LIST");
                    intent1.putExtra("DEV_NAME", devName);
                    intent1.putExtra("UID", uid);
                    intent1.putExtra("MAC",devMac);
                    intent1.putExtra("SN",devSn);
                    intent1.putExtra("DEV_TYPE",pairedDevList.get(position).mDevType);
                    intent1.putExtra("PASSWORD", password);
                    startActivity(intent1);
                    break;
                // Delete asks for confirmation, then connects to the station with the paired
                // device's MAC through showDeleteDeviceAlertDialog.
                case 1:
                    Log.e("TAN",pairedDevList.size()+"pairedDevList");
                    String password1=mDeviceList.get(stationPosition).mPassword;
                    showDeleteDeviceAlertDialog(mDeviceList.get(stationPosition).mUid,password1,true,pairedDevList,position);
                    break;
                // Settings of a paired device: NEW_FW carries the device's newest version code,
                // and macDev and DEV_SN identify it on the station.
                case 2:
                    Log.d("LinkBell", "station Setting button clicked"+"DEV_TYPE "+pairedDevList.get(position).mDevType);
                    Intent intent = new Intent(this, DoorBellSettingActivity.class);
                    intent.putExtra("UID", mDeviceList.get(stationPosition).mUid);
                    intent.putExtra("DEV_NAME", pairedDevList.get(position).mDevName);
                    intent.putExtra("DEV_TYPE",pairedDevList.get(position).mDevType);
                    intent.putExtra("NEW_FW",pairedDevList.get(position).mNewestVersionCode);
                    intent.putExtra("macDev",pairedDevList.get(position).mDevMac);
                    intent.putExtra("DEV_SN",pairedDevList.get(position).mDevSn);
                    startActivity(intent);
                    break;
                // Remote playback of a paired device, flagged with isStationDev so the target
                // screen goes through the station.
                case 3:
                    Log.d("LinkBell", "station remote play button clicked");
                    Intent intent2 = new Intent(this, RemoteSdCardActivity.class);
                    intent2.putExtra("UID", mDeviceList.get(stationPosition).mUid);
                    intent2.putExtra("isStationDev",true);
                    intent2.putExtra("macDev",pairedDevList.get(position).mDevMac);
                    intent2.putExtra("DEV_SN",pairedDevList.get(position).mDevSn);
                    startActivity(intent2);
                    break;
                // Alarm settings for a paired device, identified by the station UID plus the
                // device's MAC.
                case 4:
                    Log.d("LinkBell", "station alarm button clicked");
                    Intent intent3 = new Intent(this, PIRSettingActivity.class);
                    intent3.putExtra("UID", mDeviceList.get(stationPosition).mUid);
                    intent3.putExtra("DEV_TYPE",pairedDevList.get(position).mDevType);
                    intent3.putExtra("DEV_MAC",pairedDevList.get(position).mDevMac);
                    startActivity(intent3);
                   break;
                // Light settings receive the paired device's serial number under the "StationUID"
                // extra.
                case 6:
                    Log.d("LinkBell", "station light setting button clicked");
                    Intent intent5 = new Intent(this, LightSettingActivity.class);
                    intent5.putExtra("UID", mDeviceList.get(stationPosition).mUid);
                    intent5.putExtra("StationUID",pairedDevList.get(position).mDevSn);
                    startActivity(intent5);
                    break;
                // Adds a device to this station, using the same vendor split between the two
                // selection screens as the add button.
                case 7:
                    if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_NONE)
                            || LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_BESTHOME)
                            || LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ACEVIEWER)){
                        Intent intent6 = new Intent(this, DeviceSelectTwoActivity.class);
                        intent6.putExtra("isStationDev",true);
                        intent6.putExtra("StationUID",mDeviceList.get(stationPosition).mUid);
                        startActivity(intent6);
                    }else { Intent intent6 = new Intent(this, DeviceSelectActivity.class);
                        intent6.putExtra("isStationDev",true);
                        intent6.putExtra("StationUID",mDeviceList.get(stationPosition).mUid);
                        startActivity(intent6);}
                    break;
            }



        });

        // The add-device entry screen depends on the vendor: one vendor goes straight to step 1
        // with DEV_TYPE 0, three use the second selection screen, all others the first;
        // onOptionsItemSelected repeats this split.
        fabAddDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				Log.d("LinkBell", "Start add device");
                if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ANGOO)) {
                    Intent addDeviceStep1Intent = new Intent(DoorBellMainActivity.this, AddDeviceStep1Activity.class);
                    addDeviceStep1Intent.putExtra("DEV_TYPE", 0);
                    startActivity(addDeviceStep1Intent);
                } else if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_NONE)
                        || LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_BESTHOME)
                        || LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ACEVIEWER)) {
                    Intent i = new Intent(DoorBellMainActivity.this, DeviceSelectTwoActivity.class);
                    startActivity(i);
                } else {
                    Intent i = new Intent(DoorBellMainActivity.this, DeviceSelectActivity.class);
                    startActivity(i);
                }
            }
        });

        // The error banner opens NetworkDetectActivity with the UIDs of every device currently in
        // the list.
        mLayoutNetworkError.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.d("LinkBell", "start network detect");
                Intent networkDetectIntent = new Intent(DoorBellMainActivity.this, NetworkDetectActivity.class);

                ArrayList<String> uidList = new ArrayList<String>();
                for(DeviceItemInfo deviceInfo : mDeviceList)
                {
                    uidList.add(deviceInfo.mUid);
                }
                networkDetectIntent.putStringArrayListExtra("uidList", uidList);

                startActivity(networkDetectIntent);
            }
        });

        // Results of every onlineStatusQuery issued by getDeviceList and the refresh listener are
        // delivered to this callback.
        EasyCamApi.getInstance().setOnlineQueryResultCallback(mOnlineStatusQueryResultCallback);
        // Listens for connectivity and Wi-Fi changes plus the solar-panel action; only the
        // connectivity action and the solar action are handled in onReceive.
        mNetworkConnChangeListener = new NetworkConnectChangedReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        filter.addAction("android.net.wifi.STATE_CHANGE");
        filter.addAction("action.show_solar_panel_installation");
        this.registerReceiver(mNetworkConnChangeListener, filter);

        // Runtime permissions exist from Android M; below it they are granted at install, so the
        // startup steps run at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Either storage or audio permission missing triggers the request; both are asked for
            // together.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            {
                // When a rationale is due, a dialog explains first; denying there finishes the
                // activity.
                if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO))
                {
                    new CustomAlertDialog.Builder(this).setTitle(R.string.authority_request_title).
                            setMessage(getString(R.string.authority_request_write_sd_card)).
                            setPositiveButton(R.string.authority_allow, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                    ActivityCompat.requestPermissions(DoorBellMainActivity.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 0);
                                }
                            }).setNegativeButton(R.string.authority_deny, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            DoorBellMainActivity.this.finish();
                        }
                    }).create().show();
                }
                else
                {
                    // Without a rationale the system prompt appears directly;
                    // onRequestPermissionsResult then runs the startup steps or shows the retry
                    // dialog.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 0);
                }
            }
            else
            {
                // Permissions already held: migrate the old image cache, start the SDK service
                // and, on EMUI, request a push token.
                toCopyFile();
                LinkBellSdk.getInstance().startService();

                if(isEMUI())
                {
                    getHuaweiToken();
                }
            }
        }
        else
        {
            toCopyFile();

            LinkBellSdk.getInstance().startService();

            if(isEMUI())
            {
                getHuaweiToken();
            }
        }
    }
    /**
     * Requests a push token on a background thread from HMS, using the app ID read from the
     * AGConnect configuration; the result is only logged, and any failure is caught and logged.
     */
    private void getHuaweiToken() {
        new Thread() {
            @Override
            public  void run() {
                try {

                    String appId = AGConnectServicesConfig.fromContext(DoorBellMainActivity.this).getString("<HMS_APP_ID>");
                    // read from agconnect-services.json
                    String token = HmsInstanceId.getInstance(DoorBellMainActivity.this).getToken(appId, "HCM");
                    if (!TextUtils.isEmpty(token)) {
                        Log.i("linkBell", "get token success");
                    }
                } catch (Exception e) {
                    Log.i("linkBell", "getToken failed, " + e);
                }
            }
        }.start();
    }
    /**
     * Copies the old image cache folder into the new one on a background thread, once.
     */
    private void toCopyFile()
    {
        SharedPreferences spf = getSharedPreferences("COPY_FILE_INFO", Context.MODE_PRIVATE);
        boolean isCopyCache = spf.getBoolean("IS_COPY_CACHE", false);

        String oldCachePath = Paths.getCacheDirectory(DoorBellMainActivity.this, Paths.CACHE_TYPE_OLD_IMAGE);
        // Runs only when the old folder exists and no earlier copy has succeeded; storing the copy
        // result means a failed copy is tried again on a later start.
        if (new File(oldCachePath).exists() && !isCopyCache)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    Log.e("TAN","开始拷贝资源");
                    String newCachePath = Paths.getCacheDirectory(DoorBellMainActivity.this, Paths.CACHE_TYPE_IMAGE);
                    boolean isSuccessful = ImageFileCache.copyFolder(oldCachePath, newCachePath);
                    SharedPreferences.Editor editor = spf.edit();
                    editor.putBoolean("IS_COPY_CACHE", isSuccessful);
                    editor.apply();
                }
            }).start();
        }
    }

    /**
     * Subscribes a device to push messages with the push token chosen by the UID prefix, saves the
     * subscription state and posts the result to mHandler; it blocks on the SDK call, so callers
     * run it on worker threads.
     */
    private void toSubscribleMsg(String uid, String devName, int notificationToken, boolean isRenewal)
    {
        // The prefix is the text before the first dash, for example "ABCD" for "ABCD-1234"; a UID
        // without a dash has an empty prefix and uses the second branch.
        int indexOfDash = uid.indexOf('-');
        String prefixName = "";
        if(indexOfDash != -1)
            prefixName = uid.substring(0, indexOfDash);

        if(prefixName.equals("LBCS"))
        {
            // UIDs starting with "LBCS" use the token stored under DPS_TOKEN; others use
            // FCM_TOKEN_LACS; a missing token is sent as an empty string.
            SharedPreferences dpsSpf = getSharedPreferences("DPS_INFO", Context.MODE_PRIVATE);
            String dpsToken = dpsSpf.getString("DPS_TOKEN", "");

            int ret = EasyCamApi.getInstance().subscribeMessage(uid, AppConstants.getAppName(uid), AppConstants.getPushArg(uid), dpsToken, devName, notificationToken);
            if(ret != 0)
            {
                Log.e("LinkBell", "Subscribe message failed");
                if(isRenewal)
                {
                    saveNotificationSubcribeStatus(uid, 0);
                    mHandler.sendEmptyMessage(MSG_ID_UNSUBSCRIBLE_MSG_SUCCESS);
                }
                else
                {
                    mHandler.sendEmptyMessage(MSG_ID_SUBSCRIBLE_MSG_FAILED);
                }
            }
            else
            {
                // Success stores status 1, which also stamps subscriptionTime for the 90-day
                // renewal check in onResume.
                saveNotificationSubcribeStatus(uid, 1);
                mHandler.sendEmptyMessage(MSG_ID_SUBSCRIBLE_MSG_SUCCESS);
            }
        }
        else
        {
            // Non-LBCS devices subscribe with the stored FCM token.
            SharedPreferences fcmSpf = getSharedPreferences("FCM_INFO", Context.MODE_PRIVATE);
            String fcmToken = fcmSpf.getString("FCM_TOKEN_LACS", "");

            int ret = EasyCamApi.getInstance().subscribeMessage(uid, AppConstants.getAppName(uid), AppConstants.getPushArg(uid), fcmToken, devName, notificationToken);
            if(ret != 0)
            {
                Log.e("LinkBell", "Subscribe message failed");
                if(isRenewal)
                {
                    saveNotificationSubcribeStatus(uid, 0);
                    mHandler.sendEmptyMessage(MSG_ID_SUBSCRIBLE_MSG_FAILED);
                }
                else
                {
                    mHandler.sendEmptyMessage(MSG_ID_SUBSCRIBLE_MSG_FAILED);
                }
            }
            else
            {
                // As in the other branch, success records status 1 with a fresh time stamp before
                // the redraw message.
                saveNotificationSubcribeStatus(uid, 1);
                mHandler.sendEmptyMessage(MSG_ID_SUBSCRIBLE_MSG_SUCCESS);
            }
        }
    }

    /**
     * Returns the row view for a list position: the on-screen child when the row is visible,
     * otherwise a fresh view built by the adapter. Example: first visible 3 with 4 children covers
     * 3 to 6, so position 5 returns child 2.
     */
    public View getViewByPosition(int pos, ListView listView) {
        int firstListItemPosition = listView.getFirstVisiblePosition();
        int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            return listView.getChildAt(pos - firstListItemPosition);
        }
    }
    // Prompt the user to enable auto start
    private void showAddToSelfStartAlertDlg()
    {
        // The two self-start dialogs call each other: the settings button opens the system
        // auto-start page and then asks whether it was enabled; answering no shows this prompt
        // again.
        AlertDialog.Builder builder = new AlertDialog.Builder(DoorBellMainActivity.this);
        builder.setTitle(R.string.doorbell_main_enable_self_start_alert_title);
        builder.setMessage(R.string.doorbell_main_enable_self_start_alert_msg);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.doorbell_main_enable_self_start_alert_go_setting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MobileInfoUtils.jumpAutoStartInterface(getBaseContext());
                showHadAutoStartEnabledCheckAlertDlg();
            }
        });
        builder.show();
    }
    /**
     * Asks whether auto-start was enabled; yes stores SELF_START true in APP_SETTING, no returns
     * to the settings prompt. The dialog cannot be cancelled, so one button must be pressed.
     */
    private void showHadAutoStartEnabledCheckAlertDlg()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(DoorBellMainActivity.this, R.style.CustomAlertDialogStyle);
        builder.setTitle(R.string.doorbell_main_self_start_check_alert_title);
        builder.setMessage(R.string.doorbell_main_self_start_check_alert_msg);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.doorbell_main_self_start_check_alert_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                SharedPreferences sharedPrefs = getSharedPreferences("APP_SETTING", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                prefsEditor.putBoolean("SELF_START", true);
                prefsEditor.apply();
            }
        });
        builder.setNegativeButton(R.string.doorbell_main_self_start_check_alert_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showAddToSelfStartAlertDlg();
            }
        });
        builder.show();
    }

    /**
     * Reads the hidden system property ro.build.hw_emui_api_level through reflection; a positive
     * level counts as EMUI. Any failure, including an empty or non-numeric value, leaves the level
     * at 0 and returns false.
     */
    private boolean isEMUI()
    {
        boolean ret=true;
        Object emui = "0";
        int emuiLevel  =0;
        try
        {
            Class<?> clz = Class.forName("android.os.SystemProperties");
            emui = clz.getDeclaredMethod("get", String.class).invoke(clz, "ro.build.hw_emui_api_level");
            emuiLevel = Integer.parseInt(String.valueOf(emui));
        }
        catch (Exception exc)
        {
            Log.d("LinkBell", "Get EMUI version exception:" + exc.getMessage());
        }

        if (emuiLevel <= 0)
        {
            ret = false;
        }
        return ret;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Grant results are OR-ed together: PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1,
        // so a single denial gives -1 | 0 = -1; an empty array leaves 0 and takes the granted
        // path.
        int combinedGrantResults = 0;
        for(int grantResult : grantResults)
        {
            combinedGrantResults |= grantResult;
        }

        if(combinedGrantResults == 0)
        {
            // Same startup steps as the already-granted branch of onCreate, in a different order.
            LinkBellSdk.getInstance().startService();

            if(isEMUI())
            {
                getHuaweiToken();
            }

            toCopyFile();
        }
        else
        {
            // On denial the dialog either asks again or finishes the activity, so the screen does
            // not continue without the permissions.
            new CustomAlertDialog.Builder(DoorBellMainActivity.this).setTitle(R.string.authority_request_title).
                    setMessage(getString(R.string.authority_request_write_sd_card)).
                    setPositiveButton(R.string.authority_allow, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();

                            ActivityCompat.requestPermissions(DoorBellMainActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 0);
                        }
                    }).setNegativeButton(R.string.authority_deny, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    DoorBellMainActivity.this.finish();
                }
            }).create().show();
        }
    }


    /**
     * Results of HMS error resolution are only logged by code and return early; any other
     * returning screen refreshes the empty-state views from the current list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_HMS_RESOLVE_ERROR) {
            if (resultCode == RESULT_OK) {
                int errorCode = data.getIntExtra(EXTRA_RESULT, 0);
                if (errorCode == 0) {
                    Log.i("LinkBell", "错误成功解决");
                } else if (errorCode == 13) {
                    Log.i("LinkBell", "解决错误过程被用户取消");
                } else if (errorCode == 8) {
                    Log.i("LinkBell", "发生内部错误，重试可以解决");
                } else {
                    Log.i("LinkBell", "未知返回码");
                }
            } else {
                Log.i("LinkBell", "调用解决方案发生错误");
            }
            return;
        }
        // The list itself is not reloaded here; onResume, which follows a returning activity, does
        // that.
        if(mDeviceList.size() > 0)
        {
            mNoDeviceAddedPrompt.setVisibility(View.GONE);
            lv_DevistList.setVisibility(View.VISIBLE);
            mSwipeRefreshContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            mNoDeviceAddedPrompt.setVisibility(View.VISIBLE);
            lv_DevistList.setVisibility(View.GONE);
            mSwipeRefreshContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Drawer selection: most entries start an activity; returning true marks the item selected,
     * while the test tool, feedback, diagnosis and shop entries fall through to false.
     */
    private NavigationView.OnNavigationItemSelectedListener mOnNaviViewSelectedListener = new NavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
            int id = menuItem.getItemId();
            if (id == R.id.drawer_menu_id_message)
            {
                startActivity(new Intent(DoorBellMainActivity.this, MessagesActivity.class));
                return true;
            }
            else if (id == R.id.drawer_menu_id_media)
            {
                startActivity(new Intent(DoorBellMainActivity.this, PhotoListActivity.class));
                return true;
            }
            else if (id == R.id.drawer_menu_id_faq)
            {
                startActivity(new Intent(DoorBellMainActivity.this, FAQActivity.class));
                return true;
            }
            else if (id == R.id.drawer_menu_id_about)
            {
                startActivity(new Intent(DoorBellMainActivity.this, AboutActivity.class));
                return true;
            }
            else if (id == R.id.drawer_menu_id_test_tool)
            {
                startActivity(new Intent(DoorBellMainActivity.this, TestToolConfigActivity.class));
            }
            else if (id == R.id.drawer_menu_id_feedback)
            {
                // Feedback opens a mail chooser whose address and subject prefix depend on the
                // vendor; the subject ends with the installed versionName.
                try
                {
                    if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_THINK_PROTECTION))
                    {
                        Uri uri = Uri.parse("mailto:support@vendor-a.example");
                        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                        // getPackageInfo declares NameNotFoundException; it and any failure to
                        // start the chooser land in the catch below.
                        PackageInfo packageInfo = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
                        intent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.getDefault(),"VendorA(Android)_V%s", packageInfo.versionName));
                        startActivity(Intent.createChooser(intent, getString(R.string.draw_menu_feedback_choose_mail_client)));
                    }
                    else if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_IPLINK))
                    {
                        Uri uri = Uri.parse("mailto:support@vendor-b.example");
                        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                        PackageInfo packageInfo = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
                        intent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.getDefault(),"VendorB(Android)_V%s", packageInfo.versionName));
                        startActivity(Intent.createChooser(intent, getString(R.string.draw_menu_feedback_choose_mail_client)));
                    }
                    else if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_SAFE2HOME))
                    {
                        Uri uri = Uri.parse("mailto:support@vendor-c.example");
                        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                        PackageInfo packageInfo = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
                        intent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.getDefault(),"VendorC(Android)_V%s", packageInfo.versionName));
                        startActivity(Intent.createChooser(intent, getString(R.string.draw_menu_feedback_choose_mail_client)));
                    }
                    else if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_METZLER))
                    {
                        Uri uri = Uri.parse("mailto:support@vendor-d.example");
                        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                        PackageInfo packageInfo = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
                        intent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.getDefault(),"VendorD(Android)_V%s", packageInfo.versionName));
                        startActivity(Intent.createChooser(intent, getString(R.string.draw_menu_feedback_choose_mail_client)));
                    }
                    else if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ACEVIEWER))
                    {
                        Uri uri = Uri.parse("mailto:support@vendor-e.example");
                        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                        PackageInfo packageInfo = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
                        intent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.getDefault(),"VendorE(Android)_V%s", packageInfo.versionName));
                        startActivity(Intent.createChooser(intent, getString(R.string.draw_menu_feedback_choose_mail_client)));
                    }
                    else
                    {
                        Uri uri = Uri.parse("mailto:support@vendor-f.example");
                        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                        PackageInfo packageInfo = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
                        intent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.getDefault(),"VendorF(Android)_V%s", packageInfo.versionName));
                        startActivity(Intent.createChooser(intent, getString(R.string.draw_menu_feedback_choose_mail_client)));
                    }
                }
                catch (Exception exc)
                {
                    // Any exception in the feedback path is reported as no mail client being
                    // available.
                    ActivtyUtil.openToast(DoorBellMainActivity.this, getString(R.string.draw_menu_feedback_email_sent_failed_no_mailclient));
                }
            }
            else if(id == R.id.drawer_menu_id_fcm_diagnosis)
            {
                startActivity(new Intent(DoorBellMainActivity.this, FCMDiagnosisActivity.class));
            }
            else if(id == R.id.drawer_menu_id_shop)
            {
                // Opens the shop page in whatever app handles ACTION_VIEW for that address; the
                // entry is only made visible for one vendor in onCreate.
                Intent intent = new Intent();
                intent.setData(Uri.parse("https://shop.vendor-d.example"));
                intent.setAction(Intent.ACTION_VIEW);
                startActivity(intent);
            }
            return false;
        }
    };

    /**
     * Reloads rows from the database under the list lock, then redraws and tells the SDK the
     * device list changed; several worker callbacks call it as well as the main thread.
     */
    private void updateDeviceList()
    {
        synchronized (mDeviceListSyncObj)
        {
            getDeviceList();
        }
        mDeviceListAdapter.notifyDataSetChanged();
        LinkBellSdk.getInstance().notifyDevListChanged();
    }


    /**
     * Reads the stream to its end in 1024-byte chunks and decodes the bytes with the platform
     * default charset; any I/O error returns null.
     */
    private String streamToString(InputStream is)
    {
        try
        {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            int i;
            byte[] b = new byte[1024];

            while ((i = is.read(b)) != -1)
            {
                bo.write(b, 0, i);
            }
            // Both streams are closed only on the success path; the catch does not close them.
            bo.close();
            is.close();

            return new String(bo.toByteArray());
        }
        catch(Exception exc)
        {
            return null;
        }
    }

    /**
     * Maps the active network to TYPE_WIFI or TYPE_MOBILE; no manager, no active network or any
     * other network type gives TYPE_NOT_CONNECTED.
     */
    private int getConnectivityStatus(Context context)
    {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connMgr != null)
        {
            NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
            if (activeNetwork != null)
            {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                {
                    return TYPE_WIFI;
                }
                else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                {
                    return TYPE_MOBILE;
                }
            }
        }
        return TYPE_NOT_CONNECTED;
    }

    /**
     * Reuses the LED-not-blinking alert layout for a three-step solar-panel guide with its own
     * texts and images; the dialog cannot be cancelled and only the close button dismisses it.
     */
    private void showSolarPanelInstallationGuide()
    {
        View layout = LayoutInflater.from(this).inflate(R.layout.red_led_not_blinking_alert_layout, null);
        TextView tvTitle = layout.findViewById(R.id.tv_red_led_not_blinking_title);
        TextView tvAction1 = layout.findViewById(R.id.tv_red_led_not_blinking_action1);
        ImageView ivAction1 = layout.findViewById(R.id.iv_red_led_not_blinking_action1_pic1);
        TextView tvAction2 = layout.findViewById(R.id.tv_red_led_not_blinking_action2);
        ImageView ivAction2 = layout.findViewById(R.id.iv_red_led_not_blinking_action2_pic1);
        TextView tvAction3 = layout.findViewById(R.id.tv_red_led_not_blinking_action3);
        ImageView ivAction3 = layout.findViewById(R.id.iv_red_led_not_blinking_action3_pic);

        tvTitle.setText(R.string.a6_solar_panel_installation_title);

        tvAction1.setText(R.string.a6_solar_panel_installation_tips1);
        ivAction1.setImageResource(R.drawable.solar_panel_installation_1);
        ivAction1.setVisibility(View.VISIBLE);

        tvAction2.setText(R.string.a6_solar_panel_installation_tips2);
        ivAction2.setImageResource(R.drawable.solar_panel_installation_2);
        ivAction2.setVisibility(View.VISIBLE);

        tvAction3.setText(R.string.a6_solar_panel_installation_tips3);
        ivAction3.setImageResource(R.drawable.solar_panel_installation_3);
        ivAction3.setVisibility(View.VISIBLE);

        Button btnClose = layout.findViewById(R.id.btn_alert_dialog_close);

        AlertDialog.Builder builder;
        final AlertDialog dialog;
        builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle);
        builder.setCancelable(false);
        builder.setView(layout);
        dialog = builder.show();

        btnClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The listener is attached only to btnClose, so the check always passes; it
                // dismisses the dialog captured above.
                if(view == btnClose)
                {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Row taps do nothing; every action is reached through the row's buttons reported by the
     * adapter callback.
     */
    private AdapterView.OnItemClickListener mDeviceListItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
        }
    };

    /**
     * get device parameter list data
     */
    private void getDeviceList()
    {
        // Snapshot of the previous rows taken before the shared list is cleared in place.
        List<DeviceItemInfo> lastDeviceList = new ArrayList<>(mDeviceList);
        mDeviceList.clear();
        Cursor cursor = null;
        int cursorSize = 0;
        try
        {
            // A failed load is only logged, leaving cursorSize at 0 so the list ends up empty.
            cursor = mDbHelper.loadAllName();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (cursor != null)
        {
            cursorSize = cursor.getCount();
        }
        // Columns are read by index 1 to 14 in database order; index 0 is never read here. The
        // first row is handled before the loop and the rest by moveToNext.
        if (cursorSize > 0)
        {
            cursor.moveToFirst();
            final DeviceItemInfo deviceItemInfo = new DeviceItemInfo();
            deviceItemInfo.mDevType = cursor.getInt(1);
            deviceItemInfo.mDevName = cursor.getString(2);
            deviceItemInfo.mUid = cursor.getString(3);
            // Thumbnail key built from the UID; a cache miss leaves mImg null.
            Bitmap iconBitmap = mThumbnailCache.getBitmap("Thumbnail_" + deviceItemInfo.mUid + "_large");
            deviceItemInfo.mImg = iconBitmap;

            deviceItemInfo.mUserName = cursor.getString(4);
            deviceItemInfo.mPassword = cursor.getString(5);
            deviceItemInfo.mHasSetupDone = cursor.getInt(6);
            deviceItemInfo.mLockId = cursor.getString(7);
            // -2 is the not-yet-queried status; the pass below replaces it.
            deviceItemInfo.mOnlineStatus = -2;
            deviceItemInfo.mNotficationToken = cursor.getInt(8);
            deviceItemInfo.mMsgToken = cursor.getString(9);
            deviceItemInfo.mVerCode = cursor.getInt(10);
            deviceItemInfo.mProductName = cursor.getString(11);
            deviceItemInfo.mModelName = cursor.getString(12);
            // Fresh rows start at -2, the status that lets the pass below start a firmware check.
            deviceItemInfo.mNewFWCheckStatus = -2;
            deviceItemInfo.mPairedDevList = cursor.getString(13);
            deviceItemInfo.mSubscriptionTime = cursor.getString(14);

            mDeviceList.add(deviceItemInfo);
            // Remaining rows are read exactly like the first one.
            while (cursor.moveToNext())
            {
                final DeviceItemInfo deviceItemInfo1 = new DeviceItemInfo();
                deviceItemInfo1.mDevType = cursor.getInt(1);
                deviceItemInfo1.mDevName = cursor.getString(2);
                deviceItemInfo1.mUid = cursor.getString(3);
                iconBitmap = mThumbnailCache.getBitmap("Thumbnail_" + deviceItemInfo1.mUid + "_large");
                if(iconBitmap != null)
                    deviceItemInfo1.mImg = iconBitmap;
                deviceItemInfo1.mUserName = cursor.getString(4);
                deviceItemInfo1.mPassword = cursor.getString(5);
                deviceItemInfo1.mHasSetupDone = cursor.getInt(6);
                deviceItemInfo1.mLockId = cursor.getString(7);
                deviceItemInfo1.mOnlineStatus = -2;
                deviceItemInfo1.mNotficationToken = cursor.getInt(8);
                deviceItemInfo1.mMsgToken = cursor.getString(9);
                deviceItemInfo1.mVerCode = cursor.getInt(10);
                deviceItemInfo1.mProductName = cursor.getString(11);
                deviceItemInfo1.mModelName = cursor.getString(12);
                deviceItemInfo1.mNewFWCheckStatus = -2;
                deviceItemInfo1.mPairedDevList = cursor.getString(13);
                deviceItemInfo1.mSubscriptionTime = cursor.getString(14);
                mDeviceList.add(deviceItemInfo1);
            }
        }

        // The cursor is closed even when it was empty.
        if (cursor != null)
        {
            cursor.close();
        }

        // Second pass over the reloaded rows: each gets an online status and, where needed, a
        // firmware check.
        for(DeviceItemInfo deviceInfo : mDeviceList)
        {
            for(DeviceItemInfo lastDeviceInfo : lastDeviceList)
            {
                if(deviceInfo.mUid.equals(lastDeviceInfo.mUid))
                {
                    deviceInfo.mOnlineStatus = lastDeviceInfo.mOnlineStatus;
                    break;
                }
            }
            // Stations and all rows in LAN test mode count as online without a query; other rows
            // get -1 and an onlineStatusQuery whose result arrives through
            // mOnlineStatusQueryResultCallback.
            if(AppConstants.isLanTestMode || deviceInfo.mDevType==14)
            {
                deviceInfo.mOnlineStatus = 1;
            }
            else
            {
                EasyCamApi.getInstance().onlineStatusQuery(deviceInfo.mUid);
                deviceInfo.mOnlineStatus = -1;
                // Setting -1 after starting the check marks it running, so the refresh listener
                // skips it until the runnable writes 0, 1 or -2.
                if (deviceInfo.mVerCode > 0 && deviceInfo.mNewFWCheckStatus == -2)
                {
                    new Thread(new ECCheckFWUpgradeInfoRunnable(deviceInfo.mUid,
                            deviceInfo.mProductName, deviceInfo.mModelName, deviceInfo.mVerCode)).start();
                    deviceInfo.mNewFWCheckStatus = -1;
                }
            }
        }

        // Redraw; callers also redraw, so this one repeats the work.
        mDeviceListAdapter.notifyDataSetChanged();
    }

    /**
     * Asks the firmware server whether a newer version exists for one device and writes 1 (newer),
     * 0 (current) or -2 (failed) into that device's row, then asks for a redraw.
     */
    private class ECCheckFWUpgradeInfoRunnable implements Runnable
    {
        private static final int CASE_CHECK_FW_INFO_FAIL = 1;
        private static final int CASE_NO_NEED_UPGRADE = 2;
        private static final int CASE_NEED_UPGRADE = 4;

        private String mUid = "";
        private String mProductName = "";
        private String mModelName = "";
        private int mFWVerCode = 0;

        /**
         * Captures the row's fields at creation, so the request uses them even if the list is
         * reloaded meanwhile.
         */
        private ECCheckFWUpgradeInfoRunnable(String uid, String productName, String modelName, int fwVerCode)
        {
            mUid = uid;
            mProductName = productName;
            mModelName = modelName;
            mFWVerCode = fwVerCode;
        }

        // The list's reload and the network check read these rows under the same lock.
        private void setNewFWCheckStatus(int status)
        {
            // Every row with this UID is updated; a row removed by a reload in the meantime simply
            // receives nothing.
            synchronized (mDeviceListSyncObj)
            {
                for(DeviceItemInfo deviceInfo : mDeviceList)
                {
                    if(deviceInfo.mUid.equals(mUid))
                    {
                        deviceInfo.mNewFWCheckStatus = status;
                    }
                }
            }
            // The redraw is posted because this runs on the runnable's own thread.
            mHandler.sendEmptyMessage(MSG_ID_UPDATE_DEV_LIST);
        }

        @Override
        public void run()
        {
            try
            {
                String urlStr = "https://firmware.vendor-f.example:8080/fw/check.php?";
                urlStr += "product_name=";
                urlStr += mProductName;
                urlStr += "&model_name=";
                urlStr += mModelName;
                urlStr += "&version_code=";
                urlStr += mFWVerCode;
                urlStr += "&uid=";
                urlStr += mUid;
                urlStr += "&lg=";
                // The language parameter is "cn" for any language code ending in "zh", otherwise
                // "en".
                String lang = getResources().getConfiguration().locale.getLanguage();
                if(lang.endsWith("zh"))
                {
                    urlStr += "cn";
                }
                else
                {
                    urlStr += "en";
                }

                URL url = new URL(urlStr);
                HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
                urlConnection.setRequestMethod("GET");
                // Five seconds each for connect and read; a timeout throws and ends in the catch
                // with status -2.
                urlConnection.setConnectTimeout(5 * 1000);
                urlConnection.setReadTimeout(5 * 1000);
                int rspCode = urlConnection.getResponseCode();
                // Only HTTP 200 is parsed; any other code gives -2.
                if(rspCode == HttpURLConnection.HTTP_OK)
                {
                    String json = streamToString(urlConnection.getInputStream());
                    JSONObject jsonObject = new JSONObject(json);
                    boolean hasNewVersion = false;
                    // A missing or non-integer has_new_version throws and ends in the catch with
                    // -2; only the value 1 counts as a newer version.
                    int hasNewVersionInt = jsonObject.getInt("has_new_version");
                    if(hasNewVersionInt == 1)
                    {
                        hasNewVersion = true;
                    }
                    if(hasNewVersion)
                    {
                        // With a new version the three strings must also be present, or the
                        // exception path gives -2 instead of 1.
                        String versionName = jsonObject.getString("version_name");
                        String downloadUrl = jsonObject.getString("download_url");
                        String releaseNote = jsonObject.getString("release_note");

                        setNewFWCheckStatus(1);
                    }
                    else
                    {
                        setNewFWCheckStatus(0);
                    }
                }
                else
                {
                    // -2 puts the row back into the state from which a later refresh starts a new
                    // check.
                    setNewFWCheckStatus(-2);
                }
            }
            catch (Exception e)
            {
                setNewFWCheckStatus(-2);
            }
        }
    }

    /**
     * Deletes a plain device on a worker thread, unsubscribing its push messages first when they
     * are on; the outcome is posted as a delete success or failure message.
     */
    private void unsubscribleMsgForDelete(String uid)
    {
        if(uid != null)
        {
            try
            {
                // The busy dialog is made non-cancellable so it stays until handleMsg dismisses
                // it.
                mBusyDialog.setCancelable(false);
                mBusyDialog.setCanceledOnTouchOutside(false);
                mBusyDialog.setMessage(getString(R.string.device_delete_progress));
                mBusyDialog.show();

                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Log.d("LinkBell", "Unsubcribe message of uid:" + uid);
                        String msgToken = null;
                        int notificationToken = 0;
                        int notificationStatus = 0;
                        // The last row with this UID supplies the message token, notification
                        // token and subscription flag.
                        for(DeviceItemInfo deviceInfo : mDeviceList)
                        {
                            if(deviceInfo.mUid.equals(uid))
                            {
                                msgToken = deviceInfo.mMsgToken;
                                notificationToken = deviceInfo.mNotficationToken;
                                notificationStatus = deviceInfo.mHasSetupDone;
                            }
                        }

                        // When push is subscribed, the row is deleted only after the server
                        // unsubscribe returns 0; a failure keeps the row and posts the failure
                        // with the UID.
                        if(notificationStatus == 1)
                        {
                            int ret = EasyCamApi.getInstance().unSubscribe(uid, AppConstants.getAppName(uid), AppConstants.getPushArg(uid), msgToken, notificationToken);
                            if (ret == 0)
                            {
                                try
                                {
                                    // A database error is only logged, and success is still
                                    // posted, so the reload in handleMsg shows whatever the
                                    // database holds.
                                    mDbHelper.delete(DoorBellMainActivity.this, uid);
                                }
                                catch (Exception exc)
                                {
                                    exc.printStackTrace();
                                    Log.e("LinkBell", "Delete device exception:" + exc.getMessage());
                                }

                                mHandler.sendEmptyMessage(MSG_ID_DELETE_DEVICE_SUCCESS);
                            }
                            else
                            {
                                // The UID travels in msg.obj so the retry dialog can run the same
                                // delete again.
                                Message msg = new Message();
                                msg.what = MSG_ID_DELETE_DEVICE_FAILED;
                                msg.obj = uid;
                                mHandler.sendMessage(msg);
                            }
                        }
                        else
                        {
                            // Without a subscription the row is deleted directly, with no server
                            // call.
                            try
                            {
                                mDbHelper.delete(DoorBellMainActivity.this, uid);
                            }
                            catch (Exception exc)
                            {
                                exc.printStackTrace();
                                Log.e("LinkBell", "Delete device exception:" + exc.getMessage());
                            }

                            mHandler.sendEmptyMessage(MSG_ID_DELETE_DEVICE_SUCCESS);
                        }
                    }
                }).start();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.e("LinkBell", "Delete device exception:" + e.getMessage());
            }
        }
    }

    /**
     * Rewrites the device's database row with a new notification flag and mirrors the flag into
     * mHasSetupDone of the matching in-memory rows.
     */
    private void saveNotificationSubcribeStatus(String uid, int notificationStatus)
    {
        Log.d("LinkBell", "saveNotificationSubcribeStatus, uid:" + uid + ",status:" + notificationStatus);
        Cursor cursor = null;
        try
        {
            cursor = mDbHelper.query(uid);
            // If the UID has no row, reading the cursor throws, the exception is only printed, and
            // the in-memory flag below still changes.
            cursor.moveToFirst();

            ContentValues values = new ContentValues();
            // Every column is copied from the current row, so the update does not blank the fields
            // that stay unchanged.
            values.put("devType", cursor.getInt(1));
            values.put("devName", cursor.getString(2));
            values.put("uid", cursor.getString(3));
            values.put("userName", cursor.getString(4));
            values.put("password", cursor.getString(5));
            values.put("notification", notificationStatus);
            values.put("lockId", cursor.getString(7));
            values.put("reserve2", cursor.getInt(8));
            values.put("msgToken", cursor.getString(9));
            values.put("reserve3", cursor.getInt(10));
            values.put("productName", cursor.getString(11));
            values.put("modelName", cursor.getString(12));
            // The paired-device JSON is copied only for type-14 stations.
            if (cursor.getInt(1)==14){
                values.put("pairedDevList", cursor.getString(13));
            }
            // Status 1 stamps the current time in milliseconds, the value onResume turns into an
            // age in days; status 0 leaves the old stamp.
            if(notificationStatus==1){
                values.put("subscriptionTime", String.valueOf(System.currentTimeMillis()));

            }

            mDbHelper.update(values, uid);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (cursor != null)
        {
            cursor.close();
        }

        // The in-memory flag changes under the list lock because this runs on worker threads.
        synchronized (mDeviceListSyncObj)
        {
            for(int i=0; i<mDeviceList.size(); i++)
            {
                if(mDeviceList.get(i).mUid.equals(uid))
                {
                    mDeviceList.get(i).mHasSetupDone = notificationStatus;
                }
            }
        }
    }

    /**
     * Turns do-not-disturb on by unsubscribing the device's push messages on a worker thread;
     * success stores flag 0 and redraws, failure only toasts.
     */
    private void unsubscribleMsgForDisturb(String uid)
    {
        if(uid != null)
        {
            try
            {
                mBusyDialog.setCancelable(false);
                mBusyDialog.setCanceledOnTouchOutside(false);
                mBusyDialog.setMessage(getString(R.string.unsubscribing_notification));
                mBusyDialog.show();

                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Log.d("LinkBell", "Unsubcribe message of uid:" + uid);
                        String msgToken = null;
                        int notificationToken = 0;
                        // Tokens come from the last row with this UID; if none matches, the
                        // unsubscribe call gets a null message token and 0.
                        for(DeviceItemInfo deviceInfo : mDeviceList)
                        {
                            if(deviceInfo.mUid.equals(uid))
                            {
                                msgToken = deviceInfo.mMsgToken;
                                notificationToken = deviceInfo.mNotficationToken;
                            }
                        }
                        // Only a return value of 0 counts as success.
                        int ret = EasyCamApi.getInstance().unSubscribe(uid, AppConstants.getAppName(uid), AppConstants.getPushArg(uid), msgToken, notificationToken);
                        if (ret == 0)
                        {
                            saveNotificationSubcribeStatus(uid, 0);
                            mHandler.sendEmptyMessage(MSG_ID_UNSUBSCRIBLE_MSG_SUCCESS);
                        }
                        else
                        {
                            mHandler.sendEmptyMessage(MSG_ID_UNSUBSCRIBLE_MSG_FAILED);
                        }
                    }
                }).start();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.e("LinkBell", "Delete device exception:" + e.getMessage());
            }
        }
    }

    /**
     * Retry reruns the whole unsubscribe-then-delete flow for the same UID; cancel leaves the
     * device in place.
     */
    private void showDeleteDeviceFailDialog(final String uid)
    {
        final CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setTitle(R.string.device_delete_false);
        builder.setMessage(R.string.device_delete_failed_msg);
        builder.setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                unsubscribleMsgForDelete(uid);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Confirmation before turning do-not-disturb on; OK starts the unsubscribe on a worker thread.
     */
    private void showEnableDisturbAlertDialog(final String uid)
    {
        final CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setTitle(R.string.doorbell_main_do_not_disturb_mode_enable_alert_title);
        builder.setMessage(R.string.doorbell_main_do_not_disturb_mode_enable_alert_msg);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                unsubscribleMsgForDisturb(uid);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Delete confirmation for both plain devices and devices paired to a station; for stations,
     * password, paired list and position select which paired device to remove.
     */
    private void showDeleteDeviceAlertDialog(final String uid, final String stationPassword,final boolean isStation,final List<ESDevListParam.ESDevListInfo> pairedDevList,final int position)
    {
        Log.d("LinkBell", "showDeleteDeviceAlertDialog");
        final CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setTitle(R.string.device_list_delete_title);
        builder.setMessage(R.string.device_list_delete_message);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Plain devices go through unsubscribleMsgForDelete; station-paired devices are
                // removed through a peer connection to the station.
                if (!isStation){
                    unsubscribleMsgForDelete(uid);

                }else {
                    Log.e("TAN","position"+position);
                    toDeleteStationDevice(uid, stationPassword,pairedDevList,position);
                    // Stores the callback for a completed station delete: it drops the list
                    // entries whose MAC matches the entry at position, writes the rest as JSON
                    // into the station row (an empty string when none remain) and posts the
                    // delete-success message.
                    setDeleteSuccessListener(new DeleteSuccessListener() {

                        @Override
                        public void onClick() {
                            Log.e("TAN","删除设备成功"+uid+position);
                                if (position<pairedDevList.size()){
                                    Iterator<ESDevListParam.ESDevListInfo> iterator =  pairedDevList.iterator();
                                    while (iterator.hasNext()){
                                        if (iterator.next().mDevMac.equals(pairedDevList.get(position).mDevMac)){
                                            iterator.remove();
                                        }
                                    }
                                }else {
                                    Log.e("TAN","删除异常");
                                }

                            // The JSON stays empty when no paired devices remain, the same value
                            // GetDevListCommand stores for an empty list.
                            String pairedDevListJson="";
                            if (pairedDevList.size()>0){
                                Gson gson=new Gson();
                                try {
                                    pairedDevListJson=gson.toJson(pairedDevList);

                                } catch (Exception e) {
                                    Log.e("LinkBell",e.getMessage());
                                }
                            }
                            Log.e("TAN","pairedDevList:"+pairedDevListJson+"---uid: "+uid);
                            // Recreates the database helper if it is missing before the station
                            // row is rewritten.
                            if (mDbHelper==null){
                                mDbHelper = new DevListDatabaseHelper(DoorBellMainActivity.this);
                            }
                            Cursor cursor = null;
                            try
                            {
                                cursor = mDbHelper.query(uid);
                                cursor.moveToFirst();

                                ContentValues values = new ContentValues();
                                values.put("devType", cursor.getInt(1));
                                values.put("devName", cursor.getString(2));
                                values.put("uid", cursor.getString(3));
                                values.put("userName", cursor.getString(4));
                                values.put("password", cursor.getString(5));
                                // All other columns are copied from the current row so only
                                // pairedDevList changes.
                                values.put("notification", cursor.getString(6));
                                values.put("lockId", cursor.getString(7));
                                values.put("reserve2", cursor.getInt(8));
                                values.put("msgToken", cursor.getString(9));
                                values.put("reserve3", cursor.getInt(10));
                                values.put("productName", cursor.getString(11));
                                values.put("modelName", cursor.getString(12));
                                values.put("pairedDevList", pairedDevListJson);

                                mDbHelper.update(values, uid);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            if (cursor != null)
                            {
                                cursor.close();
                            }
                            mHandler.sendEmptyMessage(MSG_ID_DELETE_DEVICE_SUCCESS);
                        }
                    });
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Starts a type-2 (delete) connection to the station with the MAC of the chosen paired device;
     * the delete command is sent from onConnectResult once connected.
     */
    private void toDeleteStationDevice(String uid, String stationPassword,List<ESDevListParam.ESDevListInfo> pairedDevList,int position)
    {
        Log.e("TAN","mLineId "+mLineId);
        // A delete starts only when no connection is in progress, the paired list is not empty and
        // no line handle is held.
        if(!stationPeerConnector.isConnecting()&&pairedDevList.size()>0&&mLineId<0)
        {
            Log.d("LinkBell", "Start station connect to peer");

            mBusyDialog.setCancelable(false);
            mBusyDialog.setCanceledOnTouchOutside(false);
            mBusyDialog.setMessage(getString(R.string.device_delete_progress));
            mBusyDialog.show();
            // The returned handle becomes mLineId; onConnectResult ignores results for any other
            // handle.
            mLineId = stationPeerConnector.start(uid, stationPassword,pairedDevList.get(position).mDevMac,2);
        }
        else {
            // When a connection is busy or a handle is held, that line is logged out and a failure
            // toast tells the user to try again.
            terminateConnection(mLineId,TERMINATE_TYPE_RECONNECT);
            ActivtyUtil.openToast(this,getString(R.string.device_delete_false));


        }
    }


    /**
     * Schedules the logout of a line on a new cached thread pool and clears mLineId immediately,
     * before the logout finishes, so a new connection may start while the old handle is still
     * closing.
     */
    private synchronized void terminateConnection(int lineId, int reason)
    {
        Log.d("LinkBell", "Terminate connection, lineId:" + lineId);
        new ECTerminateTask(lineId).executeOnExecutor(Executors.newCachedThreadPool(),reason);
        mLineId = -1;
    }

    /**
     * Logs out one station line in the background, then dismisses the busy dialog on the main
     * thread and, for TERMINATE_TYPE_FAIL only, shows the delete-failed toast.
     */
    private class ECTerminateTask extends AsyncTask<Integer, Void, Void>
    {
        private int mLocalHandle = -1;
        private int mTerminateType=0;

        private ECTerminateTask(int localHandle)
        {
            mLocalHandle = localHandle;
        }

        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected Void doInBackground(Integer... param)
        {

            // The reason code arrives as the single execute parameter and is read back in
            // onPostExecute.
            mTerminateType=param[0];
            Log.d("LinkBell", "start logout, handle:" + mLocalHandle);
            // The logout result is only logged; failure does not change what the UI does.
            int ret = EasyCamApi.getInstance().logoutStation( mLocalHandle);
            Log.d("LinkBell", "logout complete, return = " + ret + ", handle = " + mLocalHandle);
            return null;
        }

        @Override
        protected void onPostExecute(Void res)
        {

            Log.d("TAN","mTerminateType,"+mTerminateType);
            // Every termination reason closes the busy dialog, including the query ones started by
            // onResume or the refresh listener.
            if(mBusyDialog.isShowing())
                mBusyDialog.dismiss();
            if (mTerminateType==TERMINATE_TYPE_FAIL){
                ActivtyUtil.openToast(DoorBellMainActivity.this,getString(R.string.device_delete_false));

            }

        }
    }

    /**
     * Peer connector for type-14 stations: start records what to do once connected (1 = fetch
     * paired devices, 2 = delete the device with mMac), and the result callbacks send the matching
     * command or handle the failure.
     */
    private class StationPeerConnector extends ESPeerConnector
    {
        /**
         * Thirty-second connect timeout passed to the base start; a timeout arrives as
         * onConnectCancelled with isTimeOut true.
         */
        static final int CONNECT_TIMEOUT = 30 * 1000;
        String mUid ;
        String mPassword ;
        int mConnectType ;
        String mMac ;

        /**
         * Stores UID, password, MAC and type first so retry and the result callbacks can reuse
         * them; returns the line handle from the base class.
         */
        public int start(String uid, String password, String mac,int type)
        {
            Log.d("LinkBell", "Start station connect to peer:"+uid+"---"+mac+"---"+type);
            mMac=mac;
            mUid=uid;
            mPassword=password;
            mConnectType=type;
            return super.start(7, uid, "", password, CONNECT_TIMEOUT, 0, 0);
        }

        /**
         * Shows the busy dialog if needed and starts again with the saved parameters; the caller
         * stores the new handle in mLineId.
         */
        public int retry()
        {
            if(!mBusyDialog.isShowing())
            {
                mBusyDialog.setCancelable(false);
                mBusyDialog.setCanceledOnTouchOutside(false);
                mBusyDialog.setMessage(getString(R.string.device_delete_progress));
                mBusyDialog.show();
            }
            return start(mUid, mPassword,mMac, mConnectType);
        }

        @Override
        protected void onConnectResult(int lineId, String uid, int notificationToken, int isCharging, int batPercent, int err)
        {
            if(!isFinishing())
            {
                // A result for a handle other than mLineId is stale: it is ignored after
                // dismissing the dialog, and for deletes a failure toast is shown.
                if(mLineId != lineId)
                {
                    if(mBusyDialog.isShowing())
                        mBusyDialog.dismiss();
                    if(mConnectType == 2)
                        ActivtyUtil.openToast(DoorBellMainActivity.this,getString(R.string.device_delete_false));
                    Log.d("LinkBell", "Ignore old connect result");
                    return;
                }
                Log.d("LinkBell", "station connect success"+err);
                // Error 0 means connected: type 2 sends the delete command for mMac, any other
                // type asks for the station's paired-device list.
                if (err ==  0)
                {

                    mLineId=lineId;
                    if (mConnectType==2){
                        ESdeleteDevParam esdeleteDevParam=new ESdeleteDevParam();
                        esdeleteDevParam.setDevMac(mMac);
                        esdeleteDevParam.setmUid(mUid);
                        ECCommander.getInstance().send(new stationDeleteDevCommand(mLineId,esdeleteDevParam));

                    }else {
                        ESDevListParam esDevListParam = new ESDevListParam();
                        esDevListParam.uid = mUid;
                        ECCommander.getInstance().send(new GetDevListCommand(mLineId, esDevListParam));
                    }

                }
                else
                {
                    // Any nonzero error closes the dialog and goes to onConnectFail, which maps
                    // the code to a message.
                    if(mBusyDialog.isShowing())
                        mBusyDialog.dismiss();
                    Log.d("LinkBell", "station errorCode:" + err);
                    onConnectFail(err,uid);

                }
            }
        }

        /**
         * Only a timeout is turned into error -6; other cancellations just close the dialog.
         */
        @Override
        protected void onConnectCancelled(String uid,boolean isTimeOut)
        {
            Log.e("TAN","连接超时"+uid);
            if(mBusyDialog.isShowing())
                mBusyDialog.dismiss();
            if (isTimeOut){
                onConnectFail(-6,uid);
            }

        }

        @Override
        protected void onPreparedConnection(int lineId, String uid)
        {
            Log.e("TAN","onPreparedConnection  uid"+uid);
        }

        /**
         * Maps the error code to a message, ends the line, then either marks stored paired devices
         * offline (query) or offers a retry (delete).
         */
        private void onConnectFail(int err,String uid)
        {
            String error = "";
            // -6 timeout, -2 unauthorized, -1 offline, -3 an empty message; every other code reads
            // as an unknown reason.
            switch (err)
            {
                case -6:
                    error = getString(R.string.Timeout);
                    break;
                case -5:
                    error = getString(R.string.Unknown_Reason);
                    break;
                case -4:
                    error = getString(R.string.Unknown_Reason);
                    break;
                case -3:
                    error = "";
                    break;
                case -2:
                    error = getString(R.string.Unauthorized);
                    break;
                case -1:
                    error = getString(R.string.Camera_Offline);
                    break;
                default:
                    error = getString(R.string.Unknown_Reason);
                    break;
            }

            Log.d("LinkBell", "Connect fail:" + error);

            // Failed queries end the line with TERMINATE_TYPE_QUERY_DEVICE_FAIL and show no
            // dialog.
            if (mConnectType==1){
                terminateConnection(mLineId, TERMINATE_TYPE_QUERY_DEVICE_FAIL);
                // For offline (-1) or timeout (-6), every device stored for this station is marked
                // offline, so the list stops showing a stale online state.
                if(err==-1||err==-6)
                {
                    if (mUid!=null){

                        Cursor cursor=null;
                        try {
                            cursor = mDbHelper.query(mUid);
                            cursor.moveToFirst();
                            String pairedDevListJson = cursor.getString(13);
                            // An empty stored list skips the rewrite; a null value throws and is
                            // caught below.
                            if (pairedDevListJson.length()>0){
                                List<ESDevListParam.ESDevListInfo> pairedDevList=new ArrayList<>();
                                Gson gson = new Gson();
                                Type type = new TypeToken<ArrayList<ESDevListParam.ESDevListInfo>>() {}.getType();
                                try {

                                    pairedDevList = gson.fromJson(pairedDevListJson, type);
                                    // A parse failure is swallowed, leaving the empty list, so
                                    // nothing is written.
                                    for (ESDevListParam.ESDevListInfo info : pairedDevList) {
                                        info.mOnlineStatus = 0;
                                    }

                                } catch (Exception e) {
                                }

                                if (pairedDevList.size()>0){
                                    String json = gson.toJson(pairedDevList);
                                    Log.e("TAN","update json "+ json);
                                    ContentValues values = new ContentValues();
                                    // The whole row is copied with only pairedDevList replaced,
                                    // then the list is reloaded so the rows show offline.
                                    values.put("devType", cursor.getInt(1));
                                    values.put("devName", cursor.getString(2));
                                    values.put("uid", cursor.getString(3));
                                    values.put("userName", cursor.getString(4));
                                    values.put("password", cursor.getString(5));
                                    values.put("notification", cursor.getInt(6));
                                    values.put("lockId", cursor.getString(7));
                                    values.put("reserve2", cursor.getInt(8));
                                    values.put("msgToken", cursor.getString(9));
                                    values.put("reserve3", cursor.getInt(10));
                                    values.put("productName", cursor.getString(11));
                                    values.put("modelName", cursor.getString(12));
                                    values.put("pairedDevList", json);
                                    mDbHelper.update(values, mUid);
                                    updateDeviceList();

                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (cursor != null)
                        {
                            cursor.close();
                        }


                    }

                }
            } else {
                // Failed deletes end the line with TERMINATE_TYPE_FAIL, whose post step shows a
                // toast, and then offer a retry dialog while the activity is alive.
                terminateConnection(mLineId, TERMINATE_TYPE_FAIL);
                if(!isFinishing())
                {
                    if(mConnectType != 1)
                    {
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(DoorBellMainActivity.this, R.style.CustomAlertDialogStyle);
                        builder .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.Unfortunately)
                                .setMessage((getString(R.string.Connect_Fail) +" (" + err + ")\n" + error))
                                .setCancelable(false)
                                .setPositiveButton(R.string.btn_retry, (dialog, whichButton) ->
                                {
                                    // The retry's new handle is stored so onConnectResult accepts
                                    // its result.
                                    if(stationPeerConnector != null)
                                    {
                                        mLineId = stationPeerConnector.retry();
                                    }
                                })
                                .setNegativeButton(R.string.btn_cancel, (dialog, whichButton) ->
                                {
                                    dialog.dismiss();
                                })
                                .show();
                    }
                }
            }

        }
    }

    /**
     * Delete command for one paired device: success refreshes the station's paired list over the
     * same line, failure ends the line.
     */
    class stationDeleteDevCommand extends ESdeleteDevCommand{
        public stationDeleteDevCommand(int localHandle, ESdeleteDevParam param) {
            super(localHandle, param);
        }

        @Override
        protected void onCommandSuccess(ESdeleteDevCommand cmd, ESdeleteDevParam decodeParam) {

            // The line stays open: a new GetDevListCommand on mLineId fetches the updated list,
            // and its success ends the connection.
            super.onCommandSuccess(cmd, decodeParam);
            if(isFinishing()) return;

            if(mBusyDialog.isShowing())
                mBusyDialog.dismiss();
            ESDevListParam esDevListParam=new ESDevListParam();
            esDevListParam.uid=decodeParam.getmUid();
            ECCommander.getInstance().send(new GetDevListCommand(mLineId, esDevListParam));
            ActivtyUtil.openToast(DoorBellMainActivity.this,getString(R.string.device_delete_success));
        }

        @Override
        protected void onCommandFail(int errorCode) {
            super.onCommandFail(errorCode);
            // The line is ended before the finishing check, so it is released even while the
            // activity closes.
            terminateConnection(mLineId, TERMINATE_TYPE_FAIL);

            if(isFinishing()) return;
            Log.d("TAN", "删除错误码 "+errorCode);
            if(mBusyDialog.isShowing())
                mBusyDialog.dismiss();
            ActivtyUtil.openToast(DoorBellMainActivity.this,getString(R.string.device_delete_false));
        }
    }

    /**
     * Fetches the paired-device list of a station and stores it as JSON in the station's database
     * row, then reloads the screen's list.
     */
    private class GetDevListCommand extends ESGetDevListCommand
    {
        public GetDevListCommand(int localHandle, ESDevListParam param)
        {
            super(localHandle, param);
        }

        @Override
        protected void onCommandSuccess(ESGetDevListCommand cmd, ESDevListParam decodeParam)
        {
            // The line is ended first; the stored data comes from decodeParam, so clearing mLineId
            // does not affect the rest.
            terminateConnection(mLineId, TERMINATE_TYPE_QUERY_DEVICE_SUCCESS);
            Log .d("LinkBell",(decodeParam.getDevList() == null ? 0 : decodeParam.getDevList().size())+"---ESDevListParam");
            String json="";
            List<ESDevListParam.ESDevListInfo> pairedDevList = decodeParam.getDevList();
            // A null or empty list leaves json as an empty string, which is what gets stored.
            if(pairedDevList != null&&decodeParam.getDevList().size()>0)
            {
                json  = "";
                 pairedDevList = decodeParam.getDevList();
                Gson gson=new Gson();
                try {
                     json=gson.toJson(pairedDevList);
                    Log .d("TAN","json"+json);
                } catch (Exception e) {
                    Log .d("LinkBell",e.getMessage());
                }
            }

           Log.e("TAN","更新的uid是 "+decodeParam.uid);
            Cursor cursor = null;
            try
            {
                // The row is looked up by the UID echoed in the reply; the other columns are
                // copied and only pairedDevList changes.
                cursor = mDbHelper.query(decodeParam.uid);
                cursor.moveToFirst();

                ContentValues values = new ContentValues();
                values.put("devType", cursor.getInt(1));
                values.put("devName", cursor.getString(2));
                values.put("uid", cursor.getString(3));
                values.put("userName", cursor.getString(4));
                values.put("password", cursor.getString(5));
                values.put("notification", cursor.getString(6));
                values.put("lockId", cursor.getString(7));
                values.put("reserve2", cursor.getInt(8));
                values.put("msgToken", cursor.getString(9));
                values.put("reserve3", cursor.getInt(10));
                values.put("productName", cursor.getString(11));
                values.put("modelName", cursor.getString(12));
                values.put("pairedDevList", json);

                mDbHelper.update(values, decodeParam.uid);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            if (cursor != null)
            {
                cursor.close();
            }
            // Reload so the adapter shows the new paired devices.
            updateDeviceList();

        }

        @Override
        protected void onCommandFail(int errorCode)
        {
            // A failed query only ends the line; the stored paired list is left as it was.
            terminateConnection(mLineId, TERMINATE_TYPE_QUERY_DEVICE_FAIL);

        }
    }
    @Override
    protected void onResume()
    {
        // Reloads from the database before anything else, so rows added or removed on other
        // screens appear.
        updateDeviceList();
        super.onResume();

        if(mDeviceList.size() > 0)
        {
            mNoDeviceAddedPrompt.setVisibility(View.GONE);
            lv_DevistList.setVisibility(View.VISIBLE);
            mSwipeRefreshContainer.setVisibility(View.VISIBLE);
            // The renewal pass runs once per creation, not on every resume.
            if (isFirstRun){
                isFirstRun=false;
                // The pass iterates over a copy because saveNotificationSubcribeStatus and
                // updateDeviceList below change or refill mDeviceList while it runs.
                final CopyOnWriteArrayList<DeviceItemInfo> list=new CopyOnWriteArrayList<>();
                list.addAll(mDeviceList);
                for (final DeviceItemInfo deviceInfo : list) {
                    // Only devices with push subscribed (flag 1) are checked.
                    if (deviceInfo.mHasSetupDone!=1){
                        continue;
                    }
                    if (deviceInfo.mSubscriptionTime!=null&&deviceInfo.mSubscriptionTime.length()>0){
                        String subscriptionTime = deviceInfo.mSubscriptionTime;
                        long subTime = Long.parseLong(subscriptionTime);
                        // Age in whole days by integer division: a stamp 95 days old gives 95 and
                        // is renewed, while 89.9 days gives 89 and is not.
                        long day= (System.currentTimeMillis()-subTime)/DateUtils.DAY_IN_MILLIS;
                        Log.d("TAN","subscriptionTime "+subscriptionTime+"---subTime "+subTime+"---day"+day);
                        // Renew the subscription once it is 90 days old
                        if(day>=90){
                            // The busy dialog is shown once even when several devices need
                            // renewal; each renewal result message dismisses it.
                            if (!mBusyDialog.isShowing()){
                                mBusyDialog.setMessage(getString(R.string.add_device_step3_subscribing_notification));
                                mBusyDialog.setCanceledOnTouchOutside(false);
                                mBusyDialog.setCancelable(false);
                                mBusyDialog.show();
                            }
                            Runnable runnable = new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    toSubscribleMsg(deviceInfo.mUid, deviceInfo.mDevName, deviceInfo.mNotficationToken,true);
                                }
                            };
                            new Thread(runnable).start();
                        }
                    }else {
                        // A subscribed device without a time stamp gets one now through status 1,
                        // which starts its 90-day count, and the list is reloaded.
                        Log.e("TAN","初次更新时间戳");
                        saveNotificationSubcribeStatus(deviceInfo.mUid,1);
                        updateDeviceList();
                    }

                }
            }
            // Under the list lock, station rows are collected and a paired-device query starts
            // when the connector is idle and no line is held.
            synchronized (mDeviceListSyncObj) {
                List<StationInfo> stationList=new ArrayList<>();
                for(DeviceItemInfo deviceInfo : mDeviceList)
                {
                    if (deviceInfo.mDevType==14){
                        StationInfo stationInfo=new StationInfo();
                        stationInfo.stationPassword=deviceInfo.mPassword;
                        stationInfo.stationUid=deviceInfo.mUid;
                        stationList.add(stationInfo);
                    }
                    Log.e("TAN","stationList "+stationList.size());
                    if (stationList.size()>0&&!stationPeerConnector.isConnecting()&&mLineId<0){

                        for (StationInfo station : stationList) {
                            mLineId = stationPeerConnector.start(station.stationUid,station.stationPassword,"",1);
                        }

                    }
                }
            }

        }
        else
        {
            // With no devices the prompt replaces the list and no renewal or station query runs.
            mNoDeviceAddedPrompt.setVisibility(View.VISIBLE);
            lv_DevistList.setVisibility(View.GONE);
            mSwipeRefreshContainer.setVisibility(View.GONE);
        }

        if(mDeviceListAdapter != null)
            mDeviceListAdapter.notifyDataSetChanged();

        // A new probe thread starts on each resume outside LAN test mode; an older thread still
        // sleeping exits at its next loop check because mNetworkDetectThread now points to the new
        // one.
        if(!AppConstants.isLanTestMode)
        {
            mIsNetworkDetectRun = true;
            mNetworkDetectThread = new Thread(mNetworkDetectRunnable);
            mNetworkDetectThread.start();
        }
    }

    @Override
    public void onPause()
    {
        // Stopping the probe: the flag ends the loop and the interrupt cuts the sleep short.
        super.onPause();

        if(mNetworkDetectThread != null)
        {
            try
            {
                mIsNetworkDetectRun = false;
                mNetworkDetectThread.interrupt();
                Log.d("LinkBell", "Network detect thread joined");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.e("LinkBell", "Join network detect thread failed");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Adds the add-device item handled by onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.main_action_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The add item closes an open drawer first, then picks the add flow with the same vendor
        // split as the floating button.
        if (item.getItemId() == R.id.action_add)
        {
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
            {
                mDrawerLayout.closeDrawer(GravityCompat.START);
            }
            Log.d("LinkBell", "Start add device");
            if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ANGOO))
            {
                Intent addDeviceStep1Intent = new Intent(DoorBellMainActivity.this, AddDeviceStep1Activity.class);
                addDeviceStep1Intent.putExtra("DEV_TYPE", 0);
                startActivity(addDeviceStep1Intent);
            }
            else if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_NONE)
                    || LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_BESTHOME)
                    || LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ACEVIEWER))
            {
                startActivity(new Intent(DoorBellMainActivity.this, DeviceSelectTwoActivity.class));
            }
            else
            {
                startActivity(new Intent(DoorBellMainActivity.this, DeviceSelectActivity.class));
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        // Back closes an open drawer; otherwise two presses within 2000 ms exit. Example: a press
        // at time T shows the toast and stores T, and a second press before T + 2000 finishes the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
            {
                mDrawerLayout.closeDrawer(GravityCompat.START);
            }
            else if ((System.currentTimeMillis() - exitTime) > 2000)
            {
                ActivtyUtil.openToast(this, getResources().getString(R.string.app_exit_prompt));
                exitTime = System.currentTimeMillis();
            }
            else
            {
                Log.i("LinkBell", "Exit app");
                this.finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy()
    {
        // Releases the database and receiver and clears the solar-panel flag, so the guide is not
        // shown after the screen is recreated.
        super.onDestroy();

        if (mDbHelper != null)
        {
            mDbHelper.close();
            Log.d("LinkBell", "Close db");
        }

        if (mNetworkConnChangeListener != null)
        {
            this.unregisterReceiver(mNetworkConnChangeListener);
            mNetworkConnChangeListener = null;
        }
        AppConstants.isA6SolarPanelFirstSetup = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A held station line is logged out when the screen stops; only handles above 0 are
        // terminated here.
        if (mLineId>0){
            terminateConnection(mLineId,TERMINATE_TYPE_FINISH);
        }

    }

    /**
     * Station UID and password collected before the paired-device query starts.
     */
    public class StationInfo {
        public String stationPassword;
        public String stationUid;
    }

    /**
     * Wakes the network probe on connectivity changes and shows the solar-panel guide once when
     * asked.
     */
    public class NetworkConnectChangedReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
            {
                Log.d("LinkBell", "Network connection changed");

                // Interrupting the sleeping probe makes it test the new network at once instead of
                // after up to ten seconds.
                if(mNetworkDetectThread != null)
                {
                    mNetworkDetectThread.interrupt();
                }
            }
            else if("action.show_solar_panel_installation".equals(action))
            {
                // The guide appears only while AppConstants.isA6SolarPanelFirstSetup is set, and
                // clearing the flag right after prevents a second display.
                if(AppConstants.isA6SolarPanelFirstSetup)
                {
                    showSolarPanelInstallationGuide();

                    AppConstants.isA6SolarPanelFirstSetup = false;
                }
            }
        }
    }

    /**
     * Probe loop: every ten seconds it checks for an active network, an HTTPS request to an
     * external site and the device statuses, then posts a message to show or hide the error
     * banner.
     */
    private Runnable mNetworkDetectRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            Log.d("LinkBell", "Network detect thread start run");
            // a thread left over from an earlier resume ends once a newer one has started
            while (mIsNetworkDetectRun && Thread.currentThread() == mNetworkDetectThread)
            {
                // No active network shows the banner at once without the HTTP test.
                int connType = getConnectivityStatus(DoorBellMainActivity.this);
                Log.d("LinkBell", "connectStatus:" + connType);
                if (connType == TYPE_NOT_CONNECTED)
                {
                    Log.d("LinkBell", "Network didn't connected");
                    mHandler.sendEmptyMessage(MSG_ID_SHOW_NETWORK_ERROR_PROMPT);
                }
                else
                {
                    boolean isNetworkNormal = true;

                    // The connection object is created under its own lock; the request itself runs
                    // outside the lock.
                    synchronized (mNetworkDetectUrlSyncObj)
                    {
                        try
                        {
                            URL url = new URL("https://www.apple.com");
                            mNetworkDetectUrlConnection = (HttpURLConnection)url.openConnection();
                            mNetworkDetectUrlConnection.setRequestMethod("GET");
                            mNetworkDetectUrlConnection.setConnectTimeout(5000);
                            mNetworkDetectUrlConnection.setReadTimeout(5000);
                        }
                        catch (Exception urlEx)
                        {
                            urlEx.printStackTrace();
                        }
                    }

                    // Creation failures leave this field as it was from the previous round, or
                    // null on the first round, in which case the HTTP test is skipped.
                    if(mNetworkDetectUrlConnection != null)
                    {
                        try
                        {
                            // Any response code, even an error status, counts as reachable; only
                            // an exception other than an interrupted read marks the network as
                            // failing.
                            int response = mNetworkDetectUrlConnection.getResponseCode();
                            Log.d("LinkBell", "RespCode:" + response);
                        }
                        catch(InterruptedIOException ioEx)
                        {
                            // An interrupted request does not count as a failed check
                            Log.d("LinkBell", "Http connection interrupted");
                        }
                        catch(Exception e)
                        {
                            // Connection failure or timeout sets isNetworkNormal to false and
                            // shows the banner.
                            Log.d("LinkBell", "Request www.apple.com failed:" + e);
                            isNetworkNormal = false;
                        }
                        finally
                        {
                            // The input stream is closed if it can be obtained and the connection
                            // is always disconnected, so each round opens a new connection.
                            try
                            {
                                if ((mNetworkDetectUrlConnection != null) && (mNetworkDetectUrlConnection.getInputStream() != null))
                                {
                                    mNetworkDetectUrlConnection.getInputStream().close();
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            mNetworkDetectUrlConnection.disconnect();
                        }
                    }

                    if(!isNetworkNormal)
                    {
                        Log.d("LinkBell", "Internet check fail");
                        mHandler.sendEmptyMessage(MSG_ID_SHOW_NETWORK_ERROR_PROMPT);
                    }
                    else
                    {
                        // With internet working, UDP reachability is judged from the device
                        // statuses: any online or offline answer (1 or 0) means UDP works, and
                        // every device refused (-3) means it is blocked.
                        if(mDeviceList.size() > 0)
                        {
                            boolean isUDPNormal = false;
                            int connectionRefusedCount = 0;

                            synchronized (mDeviceListSyncObj)
                            {
                                for(DeviceItemInfo deviceInfo : mDeviceList)
                                {
                                    if(deviceInfo.mOnlineStatus == -3)
                                    {
                                        connectionRefusedCount++;
                                    }
                                    else if(deviceInfo.mOnlineStatus == 1 || deviceInfo.mOnlineStatus == 0)
                                    {
                                        isUDPNormal = true;
                                    }
                                }
                            }

                            // Example with three devices: one at 1 clears the flag; all three at
                            // -3 set it; two at -3 and one pending (-1) leave the previous
                            // verdict.
                            if(isUDPNormal)
                            {
                                isUDPBlocked = false;
                            }
                            else if(connectionRefusedCount >= mDeviceList.size())
                            {
                                isUDPBlocked = true;
                            }

                            if(isUDPBlocked)
                            {
                                Log.d("LinkBell", "Detected UDP is blocked");
                                mHandler.sendEmptyMessage(MSG_ID_SHOW_NETWORK_ERROR_PROMPT);
                            }
                            else
                            {
                                mHandler.sendEmptyMessage(MSG_ID_HIDE_NETWORK_ERROR_PROMPT);
                            }
                        }
                        else
                        {
                            // With no devices, a working internet connection is enough to hide the
                            // banner.
                            mHandler.sendEmptyMessage(MSG_ID_HIDE_NETWORK_ERROR_PROMPT);
                        }
                    }
                }

                try
                {
                    // Sleeps ten seconds between rounds; an interrupt from the receiver, the
                    // online callback or onPause ends the sleep early, and the loop condition then
                    // decides whether to run again.
                    Thread.sleep(10*1000);
                }
                catch(InterruptedException e)
                {
                    Log.d("LinkBell", "Network detect thread interrupt");
                }
            }
        }
    };

}
