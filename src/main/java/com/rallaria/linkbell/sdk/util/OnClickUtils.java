package com.rallaria.linkbell.sdk.util;

import android.os.SystemClock;

/**
 * Drops repeated taps: a tap counts only when the last counted tap is at least a second ago.
 */
public class OnClickUtils
{
    private static final long MIN_CLICK_DELAY_TIME = 1000;
    private static long sLastClickTime = -MIN_CLICK_DELAY_TIME;

    /** True when this tap should be acted on (not a repeat within a second). */
    public static synchronized boolean isFastClick()
    {
        long now = SystemClock.elapsedRealtime();
        // A clock that went back (a restarted test clock) counts as a new tap too.
        if (now - sLastClickTime >= MIN_CLICK_DELAY_TIME || now < sLastClickTime)
        {
            sLastClickTime = now;
            return true;
        }
        return false;
    }
}
