// Stand-in for the device SDK (EasyCam): turns talking (phone to device audio) on or off.
package com.rallaria.easycamsdk;

public class ECTalkControlParam {
    private boolean mIsEnable;
    private boolean mIsClose;
    // 1 = talk opened, -1 = talk closed, 0 = busy (another line is talking)
    private int mOpenTalkResult;

    public ECTalkControlParam() {
    }

    public void setIsEnable(boolean enable) {
        mIsEnable = enable;
    }

    public boolean getIsEnable() {
        return mIsEnable;
    }

    public void setmIsClose(boolean isClose) {
        mIsClose = isClose;
    }

    public boolean ismIsClose() {
        return mIsClose;
    }

    public int getOpenTalkResult() {
        return mOpenTalkResult;
    }

    void setOpenTalkResult(int result) {
        mOpenTalkResult = result;
    }
}
