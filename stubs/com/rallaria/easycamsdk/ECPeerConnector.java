// Stand-in for the device SDK (EasyCam): P2P connect to a simulated camera or doorbell.
package com.rallaria.easycamsdk;

public abstract class ECPeerConnector extends PeerConnector {
    public ECPeerConnector() {
    }

    public int start(int seven, String uid, String password, String bcastAddr, int timeoutMs, int a, int b) {
        return connect(uid, "", password, timeoutMs, a, b);
    }
}
