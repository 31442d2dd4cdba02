// Stand-in for Huawei AppGallery Connect's AGConnectServicesConfig: no agconnect-services.json is
// bundled, so every key is unknown and getString gives null.
package com.huawei.agconnect.config;

import android.content.Context;
import android.util.Log;

public class AGConnectServicesConfig {

    public static AGConnectServicesConfig fromContext(Context context)
    {
        return new AGConnectServicesConfig();
    }

    public String getString(String key)
    {
        Log.d("LinkBell", "AGConnectServicesConfig: no value for " + key);
        return null;
    }
}
