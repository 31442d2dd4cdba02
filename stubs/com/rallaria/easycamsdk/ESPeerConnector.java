// Stand-in for the device SDK (EasyCam): P2P connect to a simulated station, or through it to one of its paired devices.
package com.rallaria.easycamsdk;

public abstract class ESPeerConnector extends PeerConnector {
    public ESPeerConnector() {
    }

    /** Connects to the station, or with a non-empty mac to that paired device through it. */
    public int start(int seven, String uid, String mac, String password, int timeoutMs, int a, int b) {
        return connect(uid, mac, password, timeoutMs, a, b);
    }
}
