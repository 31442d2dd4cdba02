package com.rallaria.linkbell.sdk.util;

import android.os.Build;

public class SdkVersionUtils
{
    /** True from Android 10 (Q) on, where shared storage is reached through copies. */
    public static boolean checkedAndroid_Q()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
