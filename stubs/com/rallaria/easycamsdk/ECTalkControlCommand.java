// Stand-in for the device SDK (EasyCam): opens or closes talking to the simulated device.
package com.rallaria.easycamsdk;

import android.util.Log;

public class ECTalkControlCommand extends ECCommand {
    private final ECTalkControlParam mParam;

    public ECTalkControlCommand(int handle, ECTalkControlParam param) {
        super(handle);
        mParam = param;
    }

    protected void onCommandSuccess(ECTalkControlCommand command, ECTalkControlParam param) {
        Log.d("LinkBell", "ECTalkControlCommand success");
    }

    /** Failures arrive here with the parameter; by default handed on to onCommandFail(int). */
    protected void onCommandFail(int errorCode, ECTalkControlParam param) {
        onCommandFail(errorCode);
    }

    protected void onCommandFail(int errorCode) {
        Log.d("LinkBell", "ECTalkControlCommand fail:" + errorCode);
    }

    @Override
    int runOn(SimWorld.Session session) {
        SimWorld.Device d = session.target;
        if (mParam.getIsEnable() && !mParam.ismIsClose()) {
            if (d.talkHandle >= 0 && d.talkHandle != session.handle) {
                mParam.setOpenTalkResult(0);
            } else {
                d.talkHandle = session.handle;
                mParam.setOpenTalkResult(1);
            }
        } else {
            if (d.talkHandle == session.handle) {
                d.talkHandle = -1;
            }
            mParam.setOpenTalkResult(-1);
        }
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
