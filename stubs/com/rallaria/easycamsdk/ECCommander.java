// Stand-in for the device SDK (EasyCam): sends commands to the simulated devices.
package com.rallaria.easycamsdk;

public class ECCommander {
    private static ECCommander sInstance;

    private ECCommander() {
    }

    public static synchronized ECCommander getInstance() {
        if (sInstance == null) {
            sInstance = new ECCommander();
        }
        return sInstance;
    }

    /** -1 when the command's line is not open; else 0, and the command calls back on the main thread. */
    public int send(ECCommand command) {
        return SimWorld.get().run(command);
    }
}
