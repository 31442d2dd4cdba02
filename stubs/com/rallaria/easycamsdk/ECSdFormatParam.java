// Stand-in for the device SDK (EasyCam): result of formatting the device's SD card.
package com.rallaria.easycamsdk;

public class ECSdFormatParam {
    public static final int SD_FORMAT_RESULT_SUCCESS = 0;
    public static final int SD_FORMAT_RESULT_FAIL_UNKOWN = -1;

    private int mFormatRet = SD_FORMAT_RESULT_FAIL_UNKOWN;
    private int mSdTotalMB;
    private int mSdFreeMB;

    public ECSdFormatParam() {
    }

    public int getFormatRet() {
        return mFormatRet;
    }

    public int getSdTotalMB() {
        return mSdTotalMB;
    }

    public int getSdFreeMB() {
        return mSdFreeMB;
    }

    void formatOn(SimWorld.Device d) {
        if (d.sdTotalMB <= 0) {
            // no card
            mFormatRet = SD_FORMAT_RESULT_FAIL_UNKOWN;
            return;
        }
        d.sdFreeMB = d.sdTotalMB;
        mSdTotalMB = d.sdTotalMB;
        mSdFreeMB = d.sdFreeMB;
        mFormatRet = SD_FORMAT_RESULT_SUCCESS;
    }
}
