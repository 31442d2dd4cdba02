// Stand-in for the device SDK (EasyCam): new name of a station's paired device.
package com.rallaria.easycamsdk;

public class ESsetPairedDevNameParam {
    private String mDevName;
    private String mDevMac;

    public ESsetPairedDevNameParam() {
    }

    public void setDevName(String name) {
        mDevName = name;
    }

    public String getDevName() {
        return mDevName;
    }

    public void setDevType(int type) {
    }

    public void setDevMac(String mac) {
        mDevMac = mac;
    }

    public String getDevMac() {
        return mDevMac;
    }
}
