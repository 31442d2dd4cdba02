// Stand-in for the device SDK (EasyCam): removes a paired device from the simulated station.
package com.rallaria.easycamsdk;

import android.util.Log;

import java.util.Iterator;

public class ESdeleteDevCommand extends ECCommand {
    private final ESdeleteDevParam mParam;

    public ESdeleteDevCommand(int handle, ESdeleteDevParam param) {
        super(handle);
        mParam = param;
    }

    protected void onCommandSuccess(ESdeleteDevCommand command, ESdeleteDevParam param) {
        Log.d("LinkBell", "ESdeleteDevCommand success");
    }

    protected void onCommandFail(int errorCode) {
        Log.d("LinkBell", "ESdeleteDevCommand fail:" + errorCode);
    }

    @Override
    int runOn(SimWorld.Session session) {
        if (session.station == null) {
            return SimWorld.ERR_INVALID;
        }
        Iterator<SimWorld.Device> it = session.station.paired.iterator();
        while (it.hasNext()) {
            SimWorld.Device d = it.next();
            if (d.mac != null && d.mac.equals(mParam.getDevMac())) {
                it.remove();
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
