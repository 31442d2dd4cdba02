package com.rallaria.linkbell.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.rallaria.push.PushService;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's entry point, one per process. The app calls init() once (LinkBellApplication) with the
 * screen to open when adding a device completes. startService() takes the push tokens, stores
 * them where the device list reads them for subscribing (FCM_INFO/FCM_TOKEN_LACS,
 * DPS_INFO/DPS_TOKEN), and receives the doorbell presses: each is kept for the messages screen,
 * and while a live view is open (LinkBellApplication.isInVideoPage) the "action.doorbell_pressed"
 * broadcast is sent to it.
 */
public class LinkBellSdk
{
    private static final String ACTION_DOORBELL_PRESSED = "action.doorbell_pressed";

    private static LinkBellSdk sInstance;

    private Context mAppContext;
    private Class<?> mDevAddCompleteActivityCls;
    private OnDevListChangedListener mDevListChangedListener;
    private final List<DoorbellPush> mReceivedPushes = new ArrayList<>();

    /** One doorbell press received through push. */
    public static class DoorbellPush
    {
        public String uid;
        public String devName;
        public long time;
    }

    /** A host app registers this to hear that the saved device list changed. */
    public interface OnDevListChangedListener
    {
        void onDevListChanged();
    }

    private LinkBellSdk()
    {
    }

    public static synchronized LinkBellSdk getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new LinkBellSdk();
        }
        return sInstance;
    }

    public static void init(Context appCtx, Class<?> devAddCompleteActivityCls)
    {
        LinkBellSdk sdk = getInstance();
        sdk.mAppContext = appCtx;
        sdk.mDevAddCompleteActivityCls = devAddCompleteActivityCls;
    }

    /** The screen opened (with FLAG_ACTIVITY_CLEAR_TOP) when adding a device ends. */
    public Class<?> getDevAddCompleteActivityCls()
    {
        return mDevAddCompleteActivityCls;
    }

    public void setOnDevListChangedListener(OnDevListChangedListener listener)
    {
        mDevListChangedListener = listener;
    }

    public void notifyDevListChanged()
    {
        Log.d("LinkBell", "Device list changed");
        if (mDevListChangedListener != null)
        {
            mDevListChangedListener.onDevListChanged();
        }
    }

    public void startService()
    {
        String fcmToken = PushService.getToken(PushService.CHANNEL_FCM);
        String dpsToken = PushService.getToken(PushService.CHANNEL_DPS);
        Log.d("LinkBell", "Push service started, FCM token:" + fcmToken + ", DPS token:" + dpsToken);

        SharedPreferences fcmSpf = mAppContext.getSharedPreferences("FCM_INFO", Context.MODE_PRIVATE);
        fcmSpf.edit().putString("FCM_TOKEN_LACS", fcmToken).apply();
        SharedPreferences dpsSpf = mAppContext.getSharedPreferences("DPS_INFO", Context.MODE_PRIVATE);
        dpsSpf.edit().putString("DPS_TOKEN", dpsToken).apply();

        PushService.setReceiver(new PushService.Receiver()
        {
            @Override
            public void onDoorbellPressed(String channel, String token, String uid, String devName)
            {
                onDoorbellPush(uid, devName);
            }
        });
    }

    private void onDoorbellPush(String uid, String devName)
    {
        Log.d("LinkBell", "Doorbell pressed, uid:" + uid + ", name:" + devName);
        DoorbellPush push = new DoorbellPush();
        push.uid = uid;
        push.devName = devName;
        push.time = System.currentTimeMillis();
        synchronized (mReceivedPushes)
        {
            mReceivedPushes.add(push);
        }

        if (LinkBellApplication.isInVideoPage)
        {
            Intent intent = new Intent(ACTION_DOORBELL_PRESSED);
            intent.setPackage(mAppContext.getPackageName());
            mAppContext.sendBroadcast(intent);
        }
    }

    /** The presses received since the app started, newest last. */
    public List<DoorbellPush> getReceivedPushes()
    {
        synchronized (mReceivedPushes)
        {
            return new ArrayList<>(mReceivedPushes);
        }
    }
}
