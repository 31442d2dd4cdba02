// Stand-in for the device SDK (EasyCam): lines, push subscriptions, online queries and A/V of simulated devices.
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class EasyCamApi {
    private static EasyCamApi sInstance;

    private volatile OnlineStatusQueryResultCallback mOnlineQueryResultCallback;
    private volatile EasyCamAVStreamCallback mAVStreamCallback;

    public interface OnlineStatusQueryResultCallback {
        /** result 0: lastLoginSec = seconds since the device was last seen (-1 never); other results are errors. */
        void onQueryResult(String uid, int result, int lastLoginSec);
    }

    public interface EasyCamAVStreamCallback {
        /** H.264 Annex-B frame; frameType 1 = IDR; quality & 0xFFFF = Wi-Fi quality 0-100. */
        void receiveVideoStream(int handle, byte[] data, int payloadType, int frameType, long timeStamp, int width, int height, int quality, int isDualChannel);

        /** 16 kHz, 16-bit, mono PCM. */
        void receiveAudioStream(int handle, byte[] data, int payloadType, int frameType, long timeStamp);
    }

    private EasyCamApi() {
    }

    public static synchronized EasyCamApi getInstance() {
        if (sInstance == null) {
            sInstance = new EasyCamApi();
        }
        return sInstance;
    }

    /** Subscribes the push token to the device's doorbell presses; 0 = success. */
    public int subscribeMessage(String uid, String appName, String pushArg, String token, String devName, int notificationToken) {
        int ret = SimWorld.get().subscribe(uid, pushArg, token, devName, notificationToken);
        Log.d("LinkBell", "[sim] subscribe " + uid + " (" + pushArg + ") ret:" + ret);
        return ret;
    }

    /** 0 = success. */
    public int unSubscribe(String uid, String appName, String pushArg, String msgToken, int notificationToken) {
        int ret = SimWorld.get().unsubscribe(uid, msgToken);
        Log.d("LinkBell", "[sim] unsubscribe " + uid + " ret:" + ret);
        return ret;
    }

    /** Closes the line; 0 = closed, -1 = no such line. */
    public int logOut(int handle) {
        return SimWorld.get().logout(handle);
    }

    public int logoutStation(int handle) {
        return SimWorld.get().logout(handle);
    }

    /** Hands the setup to the stations waiting on the LAN; they join the network at once. */
    public int startStationConfig(String devicePassword, int tzRawOffsetSec, String bcastAddr) {
        int n = SimWorld.get().joinStations(tzRawOffsetSec);
        Log.d("LinkBell", "[sim] station config on " + bcastAddr + ", stations joined:" + n);
        return 0;
    }

    /** The stations got their setup when it started, so nothing is left running to stop. */
    public void stopStationConfig() {
        Log.d("LinkBell", "[sim] station config stopped");
    }

    /** The answer arrives through the callback set by setOnlineQueryResultCallback, on the main thread. */
    public int onlineStatusQuery(final String uid) {
        final int[] answer = SimWorld.get().queryOnline(uid);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                OnlineStatusQueryResultCallback callback = mOnlineQueryResultCallback;
                if (callback != null) {
                    callback.onQueryResult(uid, answer[0], answer[1]);
                }
            }
        });
        return 0;
    }

    public void setOnlineQueryResultCallback(OnlineStatusQueryResultCallback callback) {
        mOnlineQueryResultCallback = callback;
    }

    public void setAVStreamCallback(EasyCamAVStreamCallback callback) {
        mAVStreamCallback = callback;
    }

    EasyCamAVStreamCallback getAVStreamCallback() {
        return mAVStreamCallback;
    }

    /** Sends talk audio to the device of the line; 0 = sent, -1 = line not open. */
    public int sendTalkData(int handle, byte[] pcm, int len, int zero, int sequence) {
        return SimWorld.get().receiveTalk(handle, len);
    }
}
