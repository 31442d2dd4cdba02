// Stand-in for the device SDK (EasyCam): the devices paired with a station.
package com.rallaria.easycamsdk;

import java.util.ArrayList;
import java.util.List;

public class ESDevListParam {
    public String uid;
    private List<ESDevListInfo> mDevList = new ArrayList<>();

    public ESDevListParam() {
    }

    public List<ESDevListInfo> getDevList() {
        return mDevList;
    }

    void readFrom(SimWorld.Device station) {
        mDevList = new ArrayList<>();
        for (SimWorld.Device d : station.paired) {
            ESDevListInfo info = new ESDevListInfo();
            info.mDevName = d.name;
            info.mDevMac = d.mac;
            info.mDevSn = d.sn;
            info.mDevType = d.type;
            info.mNewestVersionCode = d.newestVersionCode;
            info.mOnlineStatus = d.online ? 1 : 0;
            mDevList.add(info);
        }
    }

    /** One paired device (stored as JSON with these field names). */
    public static class ESDevListInfo {
        public String mDevName;
        public String mDevMac;
        public String mDevSn;
        public int mDevType;
        public int mNewestVersionCode;
        public int mOnlineStatus;
    }
}
