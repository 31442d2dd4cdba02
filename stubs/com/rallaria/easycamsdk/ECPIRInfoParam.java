// Stand-in for the device SDK (EasyCam): motion (PIR) settings of a device.
package com.rallaria.easycamsdk;

import java.io.Serializable;

public class ECPIRInfoParam implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int PIR_SENS_LOW = 0;
    public static final int PIR_SENS_MIDDLE = 1;
    public static final int PIR_SENS_HIGH = 2;

    private boolean mEnable;
    private int mSensitivity = 1;
    // detection zones as a bit mask (bit i = zone i of a 3x3 grid, row by row); -1 = no area support
    private int mArea = -1;
    private int mPIRSettingVer;
    // detection time window in minutes after midnight; start == end means all day
    private int mStartTime;
    private int mEndTime;
    private int mRecordDuration;
    private int mLoiteringDetTime;

    public ECPIRInfoParam() {
    }

    public void setEnable(boolean enable) {
        mEnable = enable;
    }

    public boolean isEnable() {
        return mEnable;
    }

    public void setSensitivity(int sensitivity) {
        mSensitivity = sensitivity;
    }

    public int getSensitivity() {
        return mSensitivity;
    }

    public void setArea(int area) {
        mArea = area;
    }

    public int getArea() {
        return mArea;
    }

    void setPIRSettingVer(int ver) {
        mPIRSettingVer = ver;
    }

    public int getPIRSettingVer() {
        return mPIRSettingVer;
    }

    public void setStartTime(int minuteOfDay) {
        mStartTime = minuteOfDay;
    }

    public int getStartTime() {
        return mStartTime;
    }

    public void setEndTime(int minuteOfDay) {
        mEndTime = minuteOfDay;
    }

    public int getEndTime() {
        return mEndTime;
    }

    public void setRecordDuration(int sec) {
        mRecordDuration = sec;
    }

    public int getRecordDuration() {
        return mRecordDuration;
    }

    public void setLoiteringDetTime(int sec) {
        mLoiteringDetTime = sec;
    }

    public int getLoiteringDetTime() {
        return mLoiteringDetTime;
    }
}
