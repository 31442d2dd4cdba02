// Stand-in for Huawei HMS push's HmsInstanceId: there is no HMS push service here, so getToken
// gives no token (an empty string). The real getToken declares the checked ApiException; the
// caller catches Exception, and this stand-in never fails, so it declares none.
package com.huawei.hms.aaid;

import android.content.Context;
import android.util.Log;

public class HmsInstanceId {

    public static HmsInstanceId getInstance(Context context)
    {
        return new HmsInstanceId();
    }

    public String getToken(String appId, String scope)
    {
        Log.d("LinkBell", "HmsInstanceId: no HMS push service, no token (appId " + appId + ", scope " + scope + ")");
        return "";
    }
}
