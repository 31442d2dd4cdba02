package com.rallaria.linkbell.sdk.videoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import cn.jzvd.JzvdStd;

/**
 * The standard player whose back button (shown full screen) is handed to the screen that holds
 * it, through onClickBackListener.
 */
public class MyJzvdStd extends JzvdStd
{
    private onClickBackListener mOnClickBackListener;

    public interface onClickBackListener
    {
        void onClickBack();
    }

    public MyJzvdStd(Context context)
    {
        super(context);
    }

    public MyJzvdStd(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setmOnClicklistener(onClickBackListener listener)
    {
        mOnClickBackListener = listener;
    }

    @Override
    public void onClick(View v)
    {
        if (v == backButton && mOnClickBackListener != null)
        {
            mOnClickBackListener.onClickBack();
            return;
        }
        super.onClick(v);
    }
}
