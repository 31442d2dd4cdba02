// Stand-in for the device SDK (EasyCam): opens a lock wired to the simulated doorbell.
package com.rallaria.easycamsdk;

import android.util.Log;

public class ECOpenLockCommand extends ECCommand {
    private final ECOpenLockParam mParam;

    public ECOpenLockCommand(int handle, ECOpenLockParam param) {
        super(handle);
        mParam = param;
    }

    protected void onCommandSuccess(ECOpenLockCommand command, ECOpenLockParam param) {
        Log.d("LinkBell", "ECOpenLockCommand success");
    }

    /** Failures arrive here with the parameter; by default handed on to onCommandFail(int). */
    protected void onCommandFail(int errorCode, ECOpenLockParam param) {
        onCommandFail(errorCode);
    }

    protected void onCommandFail(int errorCode) {
        Log.d("LinkBell", "ECOpenLockCommand fail:" + errorCode);
    }

    @Override
    int runOn(SimWorld.Session session) {
        SimWorld.Device d = session.target;
        if (mParam.getLock() < 0 || mParam.getLock() >= d.locks) {
            return SimWorld.ERR_INVALID;
        }
        d.unlocked.add(mParam.getLock());
        return 0;
    }

    @Override
    void reportSuccess() {
        onCommandSuccess(this, mParam);
    }

    @Override
    void reportFail(int errorCode) {
        onCommandFail(errorCode, mParam);
    }
}
