package com.rallaria.linkbell.sdk;

import android.app.Application;
import android.util.Log;

import com.rallaria.linkbell.sdk.activity.DoorBellMainActivity;

/**
 * The app: sets up LinkBellSdk with the device list as the screen shown when adding a device
 * completes.
 */
public class LinkBellApplication extends Application
{
    /** True while a live view is on screen; doorbell presses are then broadcast to it. */
    public static boolean isInVideoPage = false;

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.d("LinkBell", "LinkBellApplication onCreate");
        LinkBellSdk.init(this, DoorBellMainActivity.class);
    }
}
