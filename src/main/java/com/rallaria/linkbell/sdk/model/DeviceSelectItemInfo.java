package com.rallaria.linkbell.sdk.model;

import android.graphics.drawable.Drawable;

/**
 * One device type offered on the device pickers.
 */
public class DeviceSelectItemInfo
{
    public String name;
    public Drawable img;
    public int devType;
    /** A second line under the name; null hides it. */
    public String subTitle;
}
