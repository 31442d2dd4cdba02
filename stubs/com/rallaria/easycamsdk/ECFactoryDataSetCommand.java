// Stand-in for the device SDK (EasyCam): burns factory data (UID and keys) into the simulated device.
package com.rallaria.easycamsdk;

import android.util.Log;

public class ECFactoryDataSetCommand extends ECCommand {
    private final ECFactoryDataParam mParam;

    public ECFactoryDataSetCommand(int handle, ECFactoryDataParam param) {
        super(handle);
        mParam = param;
    }

    protected void onCommandSuccess(ECFactoryDataSetCommand command, ECFactoryDataParam param) {
        Log.d("LinkBell", "ECFactoryDataSetCommand success");
    }

    protected void onCommandFail(int errorCode) {
        Log.d("LinkBell", "ECFactoryDataSetCommand fail:" + errorCode);
    }

    @Override
    int runOn(SimWorld.Session session) {
        // the device answers with its result in the parameter
        mParam.burnInto(session.target);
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
