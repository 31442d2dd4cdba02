// Stand-in for the device SDK (EasyCam): device information (read) and language/time settings (write).
package com.rallaria.easycamsdk;

public class ECDevInfoParam {
    // settings sent by ECDevInfoSetCommand; null = not set, the device keeps its value
    private Integer mLangCode;
    private Integer mUtcTimeSec;
    private Integer mTimeZone;

    // information filled by ECDevInfoGetCommand
    private int mFWVerCode;
    private int mSupportCW2015;
    private int mSdFreeMB;
    private int mSdTotalMB;
    private String mProductName = "";
    private String mModelName = "";

    public ECDevInfoParam() {
    }

    public void setLangCode(int langCode) {
        mLangCode = langCode;
    }

    public void setUtcTimeSec(int utcTimeSec) {
        mUtcTimeSec = utcTimeSec;
    }

    public void setTimeZone(int rawOffsetSec) {
        mTimeZone = rawOffsetSec;
    }

    public void setBatType(int batType) {
    }

    public int getFWVerCode() {
        return mFWVerCode;
    }

    public int getSupportCW2015() {
        return mSupportCW2015;
    }

    public int getSdFreeMB() {
        return mSdFreeMB;
    }

    public int getSdTotalMB() {
        return mSdTotalMB;
    }

    public String getProductName() {
        return mProductName;
    }

    public String getModelName() {
        return mModelName;
    }

    void applyTo(SimWorld.Device d) {
        if (mLangCode != null) {
            d.langCode = mLangCode;
        }
        if (mUtcTimeSec != null) {
            d.utcTimeSec = mUtcTimeSec;
        }
        if (mTimeZone != null) {
            d.timeZoneSec = mTimeZone;
        }
    }

    void readFrom(SimWorld.Device d) {
        mFWVerCode = d.fwVersionCode;
        mSupportCW2015 = d.supportCW2015;
        mSdFreeMB = d.sdFreeMB;
        mSdTotalMB = d.sdTotalMB;
        mProductName = d.productName == null ? "" : d.productName;
        mModelName = d.modelName == null ? "" : d.modelName;
    }
}
