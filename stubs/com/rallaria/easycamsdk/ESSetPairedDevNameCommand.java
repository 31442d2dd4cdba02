// Stand-in for the device SDK (EasyCam): renames a paired device of the simulated station.
package com.rallaria.easycamsdk;

import android.util.Log;

public class ESSetPairedDevNameCommand extends ECCommand {
    private final ESsetPairedDevNameParam mParam;

    public ESSetPairedDevNameCommand(int handle, ESsetPairedDevNameParam param) {
        super(handle);
        mParam = param;
    }

    protected void onCommandSuccess(ESSetPairedDevNameCommand command, ESsetPairedDevNameParam param) {
        Log.d("LinkBell", "ESSetPairedDevNameCommand success");
    }

    protected void onCommandFail(int errorCode) {
        Log.d("LinkBell", "ESSetPairedDevNameCommand fail:" + errorCode);
    }

    @Override
    int runOn(SimWorld.Session session) {
        if (session.station == null) {
            return SimWorld.ERR_INVALID;
        }
        for (SimWorld.Device d : session.station.paired) {
            if (d.mac != null && d.mac.equals(mParam.getDevMac())) {
                d.name = mParam.getDevName();
                return 0;
            }
        }
        return SimWorld.ERR_INVALID;
    }

    @Override
    void reportSuccess() {
        onCommandSuccess(this, mParam);
    }

    @Override
    void reportFail(int errorCode) {
        onCommandFail(errorCode);
    }
}
