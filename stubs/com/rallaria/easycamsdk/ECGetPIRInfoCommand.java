// Stand-in for the device SDK (EasyCam): reads the motion (PIR) settings of the simulated device.
package com.rallaria.easycamsdk;

import android.util.Log;

public class ECGetPIRInfoCommand extends ECCommand {
    private final ECPIRInfoParam mParam;

    public ECGetPIRInfoCommand(int handle, ECPIRInfoParam param) {
        super(handle);
        mParam = param;
    }

    protected void onCommandSuccess(ECGetPIRInfoCommand command, ECPIRInfoParam param) {
        Log.d("LinkBell", "ECGetPIRInfoCommand success");
    }

    protected void onCommandFail(int errorCode) {
        Log.d("LinkBell", "ECGetPIRInfoCommand fail:" + errorCode);
    }

    @Override
    int runOn(SimWorld.Session session) {
        SimWorld.Device d = session.target;
        mParam.setEnable(d.pirEnable);
        mParam.setSensitivity(d.pirSensitivity);
        mParam.setArea(d.pirArea);
        mParam.setPIRSettingVer(d.pirSettingVer);
        mParam.setStartTime(d.pirStartMin);
        mParam.setEndTime(d.pirEndMin);
        mParam.setRecordDuration(d.recordDuration);
        mParam.setLoiteringDetTime(d.loiteringTime);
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
