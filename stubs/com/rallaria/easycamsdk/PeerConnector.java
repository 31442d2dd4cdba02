// Stand-in for the device SDK (EasyCam): what both connectors share: the connect's callbacks and whether one is under way.
package com.rallaria.easycamsdk;

abstract class PeerConnector {
    private int mPendingCount;

    private final SimWorld.ConnectListener mListener = new SimWorld.ConnectListener() {
        @Override
        void prepared(int handle, String uid) {
            onPreparedConnection(handle, uid);
        }

        @Override
        void result(int handle, String uid, int notificationToken, int isCharging, int battery, int errorCode) {
            done();
            onConnectResult(handle, uid, notificationToken, isCharging, battery, errorCode);
        }

        @Override
        void cancelled(String uid, boolean timeout) {
            done();
            onConnectCancelled(uid, timeout);
        }

        @Override
        void aborted() {
            done();
        }
    };

    /**
     * Starts a connect and returns its handle at once; the result arrives on the main thread.
     * With a and b both 1 the opened line streams video and audio to EasyCamApi's AV callback.
     */
    int connect(String uid, String mac, String password, int timeoutMs, int a, int b) {
        synchronized (this) {
            mPendingCount++;
        }
        return SimWorld.get().startConnect(uid, mac, password, timeoutMs, a == 1 && b == 1, mListener);
    }

    public synchronized boolean isConnecting() {
        return mPendingCount > 0;
    }

    private synchronized void done() {
        if (mPendingCount > 0) {
            mPendingCount--;
        }
    }

    protected abstract void onPreparedConnection(int handle, String uid);

    /** errorCode: 0 OK, -1 offline or unknown, -2 wrong password. */
    protected abstract void onConnectResult(int handle, String uid, int notificationToken, int isCharging, int batteryPercent, int errorCode);

    /** timeout true: no answer within timeoutMs. A line logged out while connecting is not reported. */
    protected abstract void onConnectCancelled(String uid, boolean timeout);
}
