// Stand-in for the device SDK (EasyCam): the simulated world of doorbells, cameras and stations.
package com.rallaria.easycamsdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.rallaria.push.PushService;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The devices the SDK stand-in talks to, seeded from /devices.json on the class path (stubs/devices.json).
 *
 * Public API (for tests and the start):
 *   SimWorld.get()                      the singleton
 *   reset()                             reloads devices.json; closes every line, drops subscriptions and flags
 *   device(uid)                         a device by UID (stations included), or null
 *   devices()                           a new list of every device
 *   paired(stationUid, mac)             a station's paired device by MAC, or null
 *   joinWifi(uid, ssid, pwd)            a device not yet on the network gets Wi-Fi settings; it joins (online)
 *                                       when ssid/pwd match an entry of `networks`; returns whether it joined
 *   joinStations(tzRawOffsetSec)        stations waiting for setup (awaitingSetup) join the network and take
 *                                       the time zone (startStationConfig); returns how many joined
 *   pressDoorbell(uid)                  pushes to every subscription of uid (PushService.deliver); returns the count
 *   subscriptions(uid)                  a new list of the subscriptions of uid
 *   isOpen(handle), openLineCount()     state of the lines opened by the connectors
 *   pushServerDown                      true: subscribeMessage / unSubscribe fail (-1)
 *   networks                            Wi-Fi networks (SSID -> password) devices can join
 * Device fields are public and may be changed by tests (online, password, noAnswer, wifiQuality, ...).
 * noAnswer makes a connect time out: onConnectCancelled(uid, true) after the connect's timeoutMs.
 * talkHandle >= 0 means some line (another phone) is talking to the device.
 * onlineStatusQuery answers (0, seconds since the last heartbeat, below HEARTBEAT_SEC) for an online device,
 * (0, seconds since lastSeenMs) for an offline one, (0, -1) if it was never seen, (-2, -1) for an unknown UID.
 * subscribeMessage needs a known UID; a subscription gets pushes only while its notification token is the
 * device's notificationToken (a line through a station reports the station's token).
 * Lines with start(..., 1, 1) stream A/V (SimAVStream) until logged out.
 */
public final class SimWorld {
    static final int ERR_OFFLINE = -1;
    static final int ERR_UNAUTHORIZED = -2;
    static final int ERR_INVALID = -3;
    static final int ERR_NOT_FOUND = -2;
    static final int HEARTBEAT_SEC = 20;

    private static SimWorld sInstance;

    public volatile boolean pushServerDown;
    public final Map<String, String> networks = new LinkedHashMap<>();

    private final Map<String, Device> mDevices = new LinkedHashMap<>();
    private final Map<Integer, Session> mSessions = new HashMap<>();
    private final List<Subscription> mSubscriptions = new ArrayList<>();
    private int mNextHandle = 1;
    private long mLoadMs;

    public static class Device {
        public String uid;
        public String password = "";
        public int type;
        public String name = "";
        public boolean online;
        public boolean awaitingSetup;
        public boolean noAnswer;
        public long lastSeenMs;
        public String productName = "";
        public String modelName = "";
        public int fwVersionCode;
        public int newestVersionCode;
        public int battery = 100;
        public boolean charging;
        public int supportCW2015;
        public int wifiQuality = 80;
        public int sdTotalMB;
        public int sdFreeMB;
        public boolean pirEnable = true;
        public int pirSensitivity = 1;
        public int pirArea = -1;
        public int pirSettingVer;
        public int pirStartMin;
        public int pirEndMin;
        public int recordDuration = 20;
        public int loiteringTime = 3;
        public int locks;
        public List<Integer> unlocked = new ArrayList<>();
        public int notificationToken;
        public int langCode;
        public int utcTimeSec;
        public int timeZoneSec;
        public String fwUpgradeUrl;
        public String burnedUid;
        public String burnedPwd;
        public String burnedLicense;
        public int talkHandle = -1;
        public long talkBytesReceived;
        public String mac;
        public String sn;
        public List<Device> paired = new ArrayList<>();
    }

    public static class Subscription {
        public String uid;
        public String pushArg;
        public String token;
        public String devName;
        public int notificationToken;
    }

    private static class Seed {
        Map<String, String> networks;
        List<Device> devices;
    }

    /** A line opened by a connector: to a device, a station, or a station's paired device. */
    static class Session {
        int handle;
        String uid;
        String password;
        String mac;
        boolean stream;
        boolean connecting = true;
        volatile boolean open;
        Device station;
        Device target;
        Runnable pending;
        Handler handler;
        ConnectListener listener;
    }

    /** How a connector hears about its connect. */
    abstract static class ConnectListener {
        abstract void prepared(int handle, String uid);

        abstract void result(int handle, String uid, int notificationToken, int isCharging, int battery, int errorCode);

        abstract void cancelled(String uid, boolean timeout);

        abstract void aborted();
    }

    private SimWorld() {
        load();
    }

    public static synchronized SimWorld get() {
        if (sInstance == null) {
            sInstance = new SimWorld();
        }
        return sInstance;
    }

    public synchronized void reset() {
        for (Session s : new ArrayList<>(mSessions.values())) {
            s.open = false;
            if (s.pending != null) {
                s.handler.removeCallbacks(s.pending);
            }
        }
        mSessions.clear();
        mSubscriptions.clear();
        pushServerDown = false;
        load();
    }

    private void load() {
        mDevices.clear();
        networks.clear();
        mLoadMs = System.currentTimeMillis();
        Seed seed = null;
        InputStream in = SimWorld.class.getResourceAsStream("/devices.json");
        if (in != null) {
            try {
                seed = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
                in.close();
            } catch (Exception e) {
                Log.e("LinkBell", "devices.json: " + e.getMessage());
            }
        }
        if (seed == null) {
            return;
        }
        if (seed.networks != null) {
            networks.putAll(seed.networks);
        }
        if (seed.devices != null) {
            for (Device d : seed.devices) {
                mDevices.put(d.uid, d);
            }
        }
    }

    public synchronized Device device(String uid) {
        if (uid == null) {
            return null;
        }
        return mDevices.get(uid);
    }

    public synchronized List<Device> devices() {
        return new ArrayList<>(mDevices.values());
    }

    public synchronized Device paired(String stationUid, String mac) {
        Device station = device(stationUid);
        if (station == null || mac == null) {
            return null;
        }
        for (Device d : station.paired) {
            if (mac.equals(d.mac)) {
                return d;
            }
        }
        return null;
    }

    public synchronized boolean joinWifi(String uid, String ssid, String pwd) {
        Device d = device(uid);
        if (d == null) {
            return false;
        }
        String known = ssid == null ? null : networks.get(ssid);
        if (known != null && known.equals(pwd)) {
            d.awaitingSetup = false;
            d.online = true;
            Log.d("LinkBell", "[sim] " + uid + " joined " + ssid);
            return true;
        }
        Log.d("LinkBell", "[sim] " + uid + " cannot join " + ssid);
        return false;
    }

    public synchronized int joinStations(int tzRawOffsetSec) {
        int n = 0;
        for (Device d : mDevices.values()) {
            if (d.type == 14 && d.awaitingSetup) {
                d.awaitingSetup = false;
                d.online = true;
                d.timeZoneSec = tzRawOffsetSec;
                n++;
                Log.d("LinkBell", "[sim] station " + d.uid + " joined the network");
            }
        }
        return n;
    }

    public synchronized List<Subscription> subscriptions(String uid) {
        List<Subscription> list = new ArrayList<>();
        for (Subscription s : mSubscriptions) {
            if (s.uid.equals(uid)) {
                list.add(s);
            }
        }
        return list;
    }

    public int pressDoorbell(String uid) {
        List<Subscription> targets = new ArrayList<>();
        synchronized (this) {
            Device d = device(uid);
            if (d == null) {
                return 0;
            }
            for (Subscription s : mSubscriptions) {
                // a subscription made with an older notification token is stale
                if (s.uid.equals(uid) && s.notificationToken == d.notificationToken) {
                    targets.add(s);
                }
            }
        }
        for (Subscription s : targets) {
            PushService.deliver(s.pushArg, s.token, s.uid, s.devName);
        }
        return targets.size();
    }

    public synchronized boolean isOpen(int handle) {
        Session s = mSessions.get(handle);
        return s != null && s.open;
    }

    public synchronized int openLineCount() {
        int n = 0;
        for (Session s : mSessions.values()) {
            if (s.open) {
                n++;
            }
        }
        return n;
    }

    // ---- used by the SDK classes ----

    synchronized int subscribe(String uid, String pushArg, String token, String devName, int notificationToken) {
        if (pushServerDown || device(uid) == null) {
            return -1;
        }
        Subscription sub = null;
        for (Subscription s : mSubscriptions) {
            if (s.uid.equals(uid) && s.token.equals(token)) {
                sub = s;
            }
        }
        if (sub == null) {
            sub = new Subscription();
            mSubscriptions.add(sub);
        }
        sub.uid = uid;
        sub.pushArg = pushArg;
        sub.token = token == null ? "" : token;
        sub.devName = devName;
        sub.notificationToken = notificationToken;
        return 0;
    }

    synchronized int unsubscribe(String uid, String token) {
        if (pushServerDown) {
            return -1;
        }
        Iterator<Subscription> it = mSubscriptions.iterator();
        while (it.hasNext()) {
            Subscription s = it.next();
            if (s.uid.equals(uid) && s.token.equals(token == null ? "" : token)) {
                it.remove();
            }
        }
        return 0;
    }

    /** Seconds since the server last heard from the device; online devices beat every HEARTBEAT_SEC. */
    synchronized int[] queryOnline(String uid) {
        Device d = device(uid);
        if (d == null) {
            return new int[]{ERR_NOT_FOUND, -1};
        }
        long now = System.currentTimeMillis();
        if (d.online) {
            return new int[]{0, (int) ((now - mLoadMs) / 1000 % HEARTBEAT_SEC)};
        }
        if (d.lastSeenMs == 0) {
            return new int[]{0, -1};
        }
        return new int[]{0, (int) ((now - d.lastSeenMs) / 1000)};
    }

    synchronized int startConnect(final String uid, String mac, String password, int timeoutMs, boolean stream,
                                  final ConnectListener listener) {
        final Session s = new Session();
        s.handle = mNextHandle++;
        s.uid = uid;
        s.mac = mac == null ? "" : mac;
        s.password = password;
        s.stream = stream;
        s.listener = listener;
        s.handler = new Handler(Looper.getMainLooper());
        mSessions.put(s.handle, s);

        s.handler.post(new Runnable() {
            @Override
            public void run() {
                listener.prepared(s.handle, uid);
            }
        });

        Device d = device(uid);
        Device p = s.mac.length() > 0 ? paired(uid, s.mac) : null;
        if ((d != null && d.noAnswer) || (p != null && p.noAnswer)) {
            s.pending = new Runnable() {
                @Override
                public void run() {
                    finishTimeout(s);
                }
            };
            s.handler.postDelayed(s.pending, timeoutMs);
        } else {
            s.pending = new Runnable() {
                @Override
                public void run() {
                    finishConnect(s);
                }
            };
            s.handler.post(s.pending);
        }
        return s.handle;
    }

    private void finishTimeout(Session s) {
        synchronized (this) {
            if (mSessions.get(s.handle) != s || !s.connecting) {
                return;
            }
            s.connecting = false;
            mSessions.remove(s.handle);
        }
        Log.d("LinkBell", "[sim] connect timeout: " + s.uid);
        s.listener.cancelled(s.uid, true);
    }

    private void finishConnect(Session s) {
        int err;
        int token = 0;
        int charging = 0;
        int battery = 0;
        synchronized (this) {
            if (mSessions.get(s.handle) != s || !s.connecting) {
                return;
            }
            s.connecting = false;
            Device d = device(s.uid);
            if (d == null || !d.online) {
                err = ERR_OFFLINE;
            } else if (!d.password.equals(s.password)) {
                err = ERR_UNAUTHORIZED;
            } else if (s.mac.length() > 0) {
                Device p = paired(s.uid, s.mac);
                if (p == null || !p.online) {
                    err = ERR_OFFLINE;
                } else {
                    err = 0;
                    s.station = d;
                    s.target = p;
                }
            } else {
                err = 0;
                s.station = d.type == 14 ? d : null;
                s.target = d;
            }
            if (err == 0) {
                s.open = true;
                // pushes of a station's devices go through the station's notification channel
                token = s.station != null ? s.station.notificationToken : s.target.notificationToken;
                charging = s.target.charging ? 1 : 0;
                battery = s.target.battery;
                s.target.lastSeenMs = System.currentTimeMillis();
                if (s.stream) {
                    new SimAVStream(s).start();
                }
            } else {
                mSessions.remove(s.handle);
            }
        }
        Log.d("LinkBell", "[sim] connect " + s.uid + " handle " + s.handle + " result " + err);
        s.listener.result(s.handle, s.uid, token, charging, battery, err);
    }

    int logout(int handle) {
        final Session s;
        boolean wasConnecting;
        synchronized (this) {
            s = mSessions.remove(handle);
            if (s == null) {
                return -1;
            }
            wasConnecting = s.connecting;
            s.connecting = false;
            s.open = false;
            if (s.target != null && s.target.talkHandle == handle) {
                s.target.talkHandle = -1;
            }
        }
        if (wasConnecting) {
            // a line closed while connecting ends the connect; the one who closed it is not called back
            s.handler.removeCallbacks(s.pending);
            s.handler.post(new Runnable() {
                @Override
                public void run() {
                    s.listener.aborted();
                }
            });
        }
        return 0;
    }

    synchronized Session openSession(int handle) {
        Session s = mSessions.get(handle);
        if (s == null || !s.open) {
            return null;
        }
        return s;
    }

    synchronized int receiveTalk(int handle, int len) {
        Session s = openSession(handle);
        if (s == null) {
            return -1;
        }
        s.target.talkBytesReceived += len;
        return 0;
    }

    /** Runs a command against its line's device on the main thread; -1 when the line is not open. */
    int run(final ECCommand cmd) {
        final Session s = openSession(cmd.mHandle);
        if (s == null) {
            return -1;
        }
        s.handler.post(new Runnable() {
            @Override
            public void run() {
                int err;
                synchronized (SimWorld.this) {
                    if (!s.open) {
                        err = ERR_OFFLINE;
                    } else if (!s.target.online || (s.station != null && !s.station.online)) {
                        err = ERR_OFFLINE;
                    } else {
                        err = cmd.runOn(s);
                    }
                }
                if (err == 0) {
                    cmd.reportSuccess();
                } else {
                    cmd.reportFail(err);
                }
            }
        });
        return 0;
    }
}
