// Stand-in for the device SDK (EasyCam): reads the information of the simulated device.
package com.rallaria.easycamsdk;

import android.util.Log;

public class ECDevInfoGetCommand extends ECCommand {
    private final ECDevInfoParam mParam;

    public ECDevInfoGetCommand(int handle, ECDevInfoParam param) {
        super(handle);
        mParam = param;
    }

    protected void onCommandSuccess(ECDevInfoGetCommand command, ECDevInfoParam param) {
        Log.d("LinkBell", "ECDevInfoGetCommand success");
    }

    protected void onCommandFail(int errorCode) {
        Log.d("LinkBell", "ECDevInfoGetCommand fail:" + errorCode);
    }

    @Override
    int runOn(SimWorld.Session session) {
        mParam.readFrom(session.target);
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
