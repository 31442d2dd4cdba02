// Stand-in for the device SDK (EasyCam): formats the SD card of the simulated device.
package com.rallaria.easycamsdk;

import android.util.Log;

public class ECSdFormatCommand extends ECCommand {
    private final ECSdFormatParam mParam;

    public ECSdFormatCommand(int handle, ECSdFormatParam param) {
        super(handle);
        mParam = param;
    }

    protected void onCommandSuccess(ECSdFormatCommand command, ECSdFormatParam param) {
        Log.d("LinkBell", "ECSdFormatCommand success");
    }

    protected void onCommandFail(int errorCode) {
        Log.d("LinkBell", "ECSdFormatCommand fail:" + errorCode);
    }

    @Override
    int runOn(SimWorld.Session session) {
        // the device answers with its format result in the parameter
        mParam.formatOn(session.target);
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
