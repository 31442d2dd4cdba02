package com.rallaria.linkbell.sdk.util;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * The broadcast address of the Wi-Fi network the phone is on, for finding devices on the LAN.
 */
public class BroastAddr
{
    private static final String DEFAULT_ADDR = "255.255.255.255";

    public static String getAddr(Context context)
    {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager == null ? null : wifiManager.getDhcpInfo();
        if (dhcpInfo == null || dhcpInfo.ipAddress == 0)
        {
            Log.d("LinkBell", "No Wi-Fi address, broadcast to " + DEFAULT_ADDR);
            return DEFAULT_ADDR;
        }
        // DhcpInfo holds addresses with the first byte lowest. Newer systems leave the netmask 0;
        // a /24 network is assumed then.
        int netmask = dhcpInfo.netmask != 0 ? dhcpInfo.netmask : 0x00FFFFFF;
        int broadcast = (dhcpInfo.ipAddress & netmask) | ~netmask;
        String addr = (broadcast & 0xFF) + "." + ((broadcast >> 8) & 0xFF) + "."
                + ((broadcast >> 16) & 0xFF) + "." + ((broadcast >> 24) & 0xFF);
        Log.d("LinkBell", "Broadcast address:" + addr);
        return addr;
    }
}
