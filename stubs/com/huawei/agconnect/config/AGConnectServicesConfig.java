// Stand-in for Huawei AppGallery Connect's AGConnectServicesConfig: no agconnect-services.json is
// bundled, so every key is unknown and getString gives null.
package com.huawei.agconnect.config;

import android.content.Context;
import android.util.Log;

public class AGConnectServicesConfig {

    private final Context mContext;

    private AGConnectServicesConfig(Context context)
    {
        mContext = context;
    }

    public static AGConnectServicesConfig fromContext(Context context)
    {
        return new AGConnectServicesConfig(context);
    }

    public String getString(String key)
    {
        Log.d("LinkBell", "AGConnectServicesConfig: no value for " + key);
        return null;
    }
}
