package com.rallaria.linkbell.sdk.model;

import android.graphics.Bitmap;

/**
 * One row of the device list, read from the device database (column in brackets).
 */
public class DeviceItemInfo
{
    /** [1] device type; 14 is a station. */
    public int mDevType;
    /** [2] */
    public String mDevName;
    /** [3] */
    public String mUid;
    /** The saved thumbnail, or null for the vendor default. */
    public Bitmap mImg;
    /** [4] */
    public String mUserName;
    /** [5] */
    public String mPassword;
    /** [6] "notification": 1 when push messages are subscribed. */
    public int mHasSetupDone;
    /** [7] */
    public String mLockId;
    /** -2 initial, -1 querying, 0 offline, 1 online, -3 refused. */
    public int mOnlineStatus;
    /** [8] "reserve2": the device's notification token. */
    public int mNotficationToken;
    /** [9] */
    public String mMsgToken;
    /** [10] "reserve3": firmware version code. */
    public int mVerCode;
    /** [11] */
    public String mProductName;
    /** [12] */
    public String mModelName;
    /** -2 unknown, -1 checking, 0 no new firmware, 1 new firmware. */
    public int mNewFWCheckStatus;
    /** [13] JSON list of a station's paired devices. */
    public String mPairedDevList;
    /** [14] milliseconds since the epoch of the last subscription. */
    public String mSubscriptionTime;
}
