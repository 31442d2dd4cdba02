/*
 * Gives each touch gesture one chance to be refused. The down point is stored, and a move that
 * drifts sideways past the touch slop, by more than it moves vertically, marks the gesture
 * declined until the next down.
 */
package com.rallaria.linkbell.sdk.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A pull-to-refresh that only takes vertical drags, so sideways drags stay with its children.
 */
public class VerticalSwipeRefreshLayout extends SwipeRefreshLayout
{
    private int mTouchSlop;
    private float mPrevX;
    private float mPrevY;
    private boolean mDeclined;

    public VerticalSwipeRefreshLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                mPrevX = event.getX();
                mPrevY = event.getY();
                mDeclined = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Both distances are measured from the down point, not from the previous move.
                float dx = Math.abs(event.getX() - mPrevX);
                float dy = Math.abs(event.getY() - mPrevY);
                // Once declined, later moves return false without reaching the parent, so a drag
                // that turns vertical cannot start a refresh; with slop 16, dx 20 and dy 5
                // decline.
                if (mDeclined || (dx > mTouchSlop && dx > dy))
                {
                    mDeclined = true;
                    return false;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(event);
    }
}
