// Stand-in for the device SDK (EasyCam): which lock of a doorbell to open.
package com.rallaria.easycamsdk;

public class ECOpenLockParam {
    private int mLock;

    public ECOpenLockParam() {
    }

    public void setLock(int lock) {
        mLock = lock;
    }

    public int getLock() {
        return mLock;
    }
}
