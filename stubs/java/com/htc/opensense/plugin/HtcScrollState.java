/* Stand-in for the plug-in framework's shared scroll state, which can't be had here. */
package com.htc.opensense.plugin;

/** The list's scroll state (0 idle, 1 touch scroll, 2 fling), shared between list and adapters. */
public class HtcScrollState {

    private volatile int mState;

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        mState = state;
    }
}
