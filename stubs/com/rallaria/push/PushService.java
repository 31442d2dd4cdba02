// Stand-in for the push services (FCM and DPS): a token per channel, and delivery of simulated doorbell presses.
package com.rallaria.push;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PushService {
    public static final String CHANNEL_FCM = "FCM", CHANNEL_DPS = "DPS";

    public interface Receiver {
        void onDoorbellPressed(String channel, String token, String uid, String devName);
    }

    private static final Map<String, String> sTokens = new HashMap<>();
    private static Receiver sReceiver;

    /** The token of this app on the channel; the same for the life of the process. */
    public static synchronized String getToken(String channel) {
        String token = sTokens.get(channel);
        if (token == null) {
            token = channel + ":" + UUID.randomUUID().toString();
            sTokens.put(channel, token);
        }
        return token;
    }

    /** The receiver is called on the main thread for each push delivered to this app's tokens. */
    public static synchronized void setReceiver(Receiver r) {
        sReceiver = r;
    }

    /** Delivers a push to the token; only this app's token of that channel reaches the receiver. */
    public static void deliver(final String channel, final String token, final String uid, final String devName) {
        final Receiver receiver;
        synchronized (PushService.class) {
            String mine = sTokens.get(channel);
            if (mine == null || !mine.equals(token) || sReceiver == null) {
                Log.d("LinkBell", "[push] " + channel + " push for " + uid + " not delivered");
                return;
            }
            receiver = sReceiver;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                receiver.onDoorbellPressed(channel, token, uid, devName);
            }
        });
    }
}
