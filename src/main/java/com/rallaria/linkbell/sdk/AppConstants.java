package com.rallaria.linkbell.sdk;

import com.rallaria.push.PushService;

/**
 * App-wide switches and the names the push subscription is made with.
 */
public class AppConstants
{
    /** LAN test mode: every device counts as online and the live view syncs the device time. */
    public static boolean isLanTestMode = false;

    /** Set when an A6 solar camera was just added; the device list then shows the panel guide. */
    public static boolean isA6SolarPanelFirstSetup = false;

    /**
     * The name the push server knows this app by, for the device uid. All devices of one build
     * share it; it follows the vendor the app is built for.
     */
    public static String getAppName(String uid)
    {
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_NONE))
        {
            return LinkBellSdkConfig.PRODUCT_NAME;
        }
        return LinkBellSdkConfig.PRODUCT_NAME + "_" + LinkBellSdkConfig.OEM_VENDOR;
    }

    /**
     * The push channel a device's presses go through: DPS for uids with the prefix "LBCS" (the part
     * before the first '-', as DoorBellMainActivity.toSubscribleMsg reads it), else FCM.
     */
    public static String getPushArg(String uid)
    {
        int indexOfDash = uid.indexOf('-');
        String prefixName = "";
        if (indexOfDash != -1)
        {
            prefixName = uid.substring(0, indexOfDash);
        }
        if (prefixName.equals("LBCS"))
        {
            return PushService.CHANNEL_DPS;
        }
        return PushService.CHANNEL_FCM;
    }
}
