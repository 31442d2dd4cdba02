// Stand-in for the device SDK (EasyCam): hands a firmware download URL to the simulated device.
package com.rallaria.easycamsdk;

import android.util.Log;

public class ECFWUpgradeCommand extends ECCommand {
    private final ECFWUpgradeParam mParam;

    public ECFWUpgradeCommand(int handle, ECFWUpgradeParam param) {
        super(handle);
        mParam = param;
    }

    protected void onCommandSuccess(ECFWUpgradeCommand command, ECFWUpgradeParam param) {
        Log.d("LinkBell", "ECFWUpgradeCommand success");
    }

    protected void onCommandFail(int errorCode) {
        Log.d("LinkBell", "ECFWUpgradeCommand fail:" + errorCode);
    }

    @Override
    int runOn(SimWorld.Session session) {
        String url = mParam.getFWDownloadUrl();
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return SimWorld.ERR_INVALID;
        }
        session.target.fwUpgradeUrl = url;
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
