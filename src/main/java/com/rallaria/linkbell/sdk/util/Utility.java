/*
 * Starts a one-off slide of a view, with its start and end offsets given as fractions of the
 * view's own width and height.
 */
package com.rallaria.linkbell.sdk.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class Utility
{
    /** Slides the view; the positions are fractions of the view's own size. */
    public static void translateAnimation(View view, float fromX, float toX, float fromY, float toY, long durationMs)
    {
        // With RELATIVE_TO_SELF, fromX 0 to toX 1 moves the view right by exactly its own width.
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(durationMs);
        view.startAnimation(animation);
    }
}
