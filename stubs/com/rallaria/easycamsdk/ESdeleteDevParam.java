// Stand-in for the device SDK (EasyCam): which paired device to remove from a station.
package com.rallaria.easycamsdk;

public class ESdeleteDevParam {
    private String mDevMac;
    private String mUid;

    public ESdeleteDevParam() {
    }

    public void setDevMac(String mac) {
        mDevMac = mac;
    }

    String getDevMac() {
        return mDevMac;
    }

    public void setmUid(String uid) {
        mUid = uid;
    }

    public String getmUid() {
        return mUid;
    }
}
