package com.rallaria.linkbell.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

public class MobileInfoUtils
{
    /** Opens the system settings page of this app, where starting on boot can be allowed. */
    public static void jumpAutoStartInterface(Context context)
    {
        Log.d("LinkBell", "Open app settings");
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
