// Stand-in for the device SDK (EasyCam): reads the paired devices of the simulated station.
package com.rallaria.easycamsdk;

import android.util.Log;

public class ESGetDevListCommand extends ECCommand {
    private final ESDevListParam mParam;

    public ESGetDevListCommand(int handle, ESDevListParam param) {
        super(handle);
        mParam = param;
    }

    protected void onCommandSuccess(ESGetDevListCommand command, ESDevListParam param) {
        Log.d("LinkBell", "ESGetDevListCommand success");
    }

    protected void onCommandFail(int errorCode) {
        Log.d("LinkBell", "ESGetDevListCommand fail:" + errorCode);
    }

    @Override
    int runOn(SimWorld.Session session) {
        if (session.station == null) {
            return SimWorld.ERR_INVALID;
        }
        mParam.readFrom(session.station);
        return 0;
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
