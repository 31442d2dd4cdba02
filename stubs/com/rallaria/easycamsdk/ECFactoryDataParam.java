// Stand-in for the device SDK (EasyCam): factory data burnt into a device (P2P UID, password, keys).
package com.rallaria.easycamsdk;

public class ECFactoryDataParam {
    private String mP2PUid;
    private String mP2PPwd;
    private String mWiPNKey;
    private String mLicense;
    private int mResult = -1;

    public ECFactoryDataParam() {
    }

    public void setP2PUid(String uid) {
        mP2PUid = uid;
    }

    public void setP2PPwd(String pwd) {
        mP2PPwd = pwd;
    }

    public void setWiPNKey(String key) {
        mWiPNKey = key;
    }

    public void setLicense(String license) {
        mLicense = license;
    }

    /** 0 = burnt; -1 = a value is missing. */
    public int getResult() {
        return mResult;
    }

    void burnInto(SimWorld.Device d) {
        if (isEmpty(mP2PUid) || isEmpty(mP2PPwd) || isEmpty(mWiPNKey) || isEmpty(mLicense)) {
            mResult = -1;
            return;
        }
        d.burnedUid = mP2PUid.trim();
        d.burnedPwd = mP2PPwd.trim();
        d.burnedLicense = mLicense.trim();
        mResult = 0;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}
