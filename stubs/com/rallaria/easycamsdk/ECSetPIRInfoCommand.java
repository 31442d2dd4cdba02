// Stand-in for the device SDK (EasyCam): writes the motion (PIR) settings into the simulated device.
package com.rallaria.easycamsdk;

import android.util.Log;

public class ECSetPIRInfoCommand extends ECCommand {
    private final ECPIRInfoParam mParam;

    public ECSetPIRInfoCommand(int handle, ECPIRInfoParam param) {
        super(handle);
        mParam = param;
    }

    protected void onCommandSuccess(ECSetPIRInfoCommand command, ECPIRInfoParam param) {
        Log.d("LinkBell", "ECSetPIRInfoCommand success");
    }

    protected void onCommandFail(int errorCode) {
        Log.d("LinkBell", "ECSetPIRInfoCommand fail:" + errorCode);
    }

    @Override
    int runOn(SimWorld.Session session) {
        SimWorld.Device d = session.target;
        d.pirEnable = mParam.isEnable();
        d.pirSensitivity = mParam.getSensitivity();
        // firmware without area (-1) or schedule (version below 1) support keeps those parts as they are
        if (d.pirArea != -1) {
            d.pirArea = mParam.getArea();
        }
        if (d.pirSettingVer >= 1) {
            d.pirStartMin = mParam.getStartTime();
            d.pirEndMin = mParam.getEndTime();
        }
        d.recordDuration = mParam.getRecordDuration();
        d.loiteringTime = mParam.getLoiteringDetTime();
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
