// Stand-in for the device SDK (EasyCam): where the device downloads its new firmware from.
package com.rallaria.easycamsdk;

public class ECFWUpgradeParam {
    private String mFWDownloadUrl;

    public ECFWUpgradeParam() {
    }

    public void setFWDownloadUrl(String url) {
        mFWDownloadUrl = url;
    }

    String getFWDownloadUrl() {
        return mFWDownloadUrl;
    }
}
