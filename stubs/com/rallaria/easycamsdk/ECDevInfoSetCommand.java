// Stand-in for the device SDK (EasyCam): sets language and time on the simulated device.
package com.rallaria.easycamsdk;

import android.util.Log;

public class ECDevInfoSetCommand extends ECCommand {
    private final ECDevInfoParam mParam;

    public ECDevInfoSetCommand(int handle, ECDevInfoParam param) {
        super(handle);
        mParam = param;
    }

    protected void onCommandSuccess(ECDevInfoSetCommand command, ECDevInfoParam param) {
        Log.d("LinkBell", "ECDevInfoSetCommand success");
    }

    protected void onCommandFail(int errorCode) {
        Log.d("LinkBell", "ECDevInfoSetCommand fail:" + errorCode);
    }

    @Override
    int runOn(SimWorld.Session session) {
        mParam.applyTo(session.target);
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
