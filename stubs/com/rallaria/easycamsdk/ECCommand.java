// Stand-in for the device SDK (EasyCam): common supertype of the commands ECCommander sends.
package com.rallaria.easycamsdk;

public abstract class ECCommand {
    final int mHandle;

    ECCommand(int handle) {
        mHandle = handle;
    }

    /** Acts on the line's device; 0 = done, else the error code for onCommandFail. Runs on the main thread. */
    abstract int runOn(SimWorld.Session session);

    abstract void reportSuccess();

    abstract void reportFail(int errorCode);
}
