/* Stand-in for the home-screen host's widget view base class, which can't be had here. */
package com.htc.home;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * A widget placed by HostActivity, which sets these fields before onLayoutInflated. Messages sent
 * through mHandler reach handleMessage on the host's worker thread; those sent through mUiHandler
 * reach handleUiMessage on the main thread.
 */
public abstract class AbstractWidgetView implements WidgetViewInterface {

    protected HostActivity mHostActivity;
    /** The view inflated from getLayoutResource(). */
    protected View mHostView;
    protected Application mApplication;
    /** The widget package's context. */
    protected Context mResContext;
    protected Handler mHandler;
    protected Handler mUiHandler;

    public void onLayoutInflated(View view, int maxSpanX, Intent configIntent) {
    }

    public void onLayoutRemoved() {
    }

    public void onActivityDestroy() {
    }

    public void handleMessage(Message msg) {
    }

    public void handleUiMessage(Message msg) {
    }

    protected void onLandscape() {
    }

    protected void onPortrait() {
    }
}
