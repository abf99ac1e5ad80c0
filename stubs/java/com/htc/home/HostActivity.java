/*
 * Stand-in for the home-screen host, a program that can't be had here: it places widget views in
 * a column, tells them of resume (message 1), pause (message 2), orientation, removal and destroy,
 * and only records the long-presses that they hand to it.
 */
package com.htc.home;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.htc.widget.HtcAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class HostActivity extends Activity {

    private static final String LOG_TAG = "HostActivity";
    /** Cells in a row of the home screen. */
    private static final int COLUMNS = 4;

    private final List<AbstractWidgetView> mWidgets = new ArrayList<AbstractWidgetView>();
    private HandlerThread mWorker;
    private LinearLayout mScreen;
    /** The view of the last long-press that a widget handed to the host. */
    public View mLongClicked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScreen = new LinearLayout(this);
        mScreen.setOrientation(LinearLayout.VERTICAL);
        setContentView(mScreen);
        mWorker = new HandlerThread(LOG_TAG);
        mWorker.start();
    }

    public HtcAlertDialog.Builder newHtcAlertDialogBuilder() {
        return new HtcAlertDialog.Builder(this);
    }

    public boolean onLongClick(View view) {
        Log.i(LOG_TAG, "long-press on " + view);
        mLongClicked = view;
        return true;
    }

    /** Places the view of each sub-item of the group that has one, in the group's order. */
    public List<WidgetViewInterface> place(WidgetGroupItemInterface group) {
        List<WidgetViewInterface> placed = new ArrayList<WidgetViewInterface>();
        for (WidgetItemInterface item : group.listSubItems()) {
            WidgetViewInterface widget = item.createWidgetView();
            if (widget != null) {
                place(widget);
                placed.add(widget);
            }
        }
        return placed;
    }

    /** Inflates the widget's layout with the widget package's context into a frame of its span. */
    public void place(WidgetViewInterface widget) {
        final AbstractWidgetView view = (AbstractWidgetView) widget;
        Context resContext = getApplicationContext();
        int cell = getResources().getDisplayMetrics().widthPixels / COLUMNS;
        FrameLayout frame = new FrameLayout(this);
        mScreen.addView(frame, new LinearLayout.LayoutParams(widget.getSpanX() * cell, widget.getSpanY() * cell));

        view.mHostActivity = this;
        view.mApplication = getApplication();
        view.mResContext = resContext;
        view.mHandler = new Handler(mWorker.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                view.handleMessage(msg);
            }
        };
        view.mUiHandler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                view.handleUiMessage(msg);
            }
        };
        view.mHostView = LayoutInflater.from(resContext).inflate(widget.getLayoutResource(), frame, false);
        frame.addView(view.mHostView);
        mWidgets.add(view);
        view.onLayoutInflated(view.mHostView, COLUMNS, null);
    }

    public void remove(WidgetViewInterface widget) {
        AbstractWidgetView view = (AbstractWidgetView) widget;
        mWidgets.remove(view);
        view.onLayoutRemoved();
        mScreen.removeView((View) view.mHostView.getParent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (AbstractWidgetView view : mWidgets) {
            view.mHandler.sendEmptyMessage(1);
        }
    }

    @Override
    protected void onPause() {
        for (AbstractWidgetView view : mWidgets) {
            view.mHandler.sendEmptyMessage(2);
        }
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (AbstractWidgetView view : mWidgets) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                view.onLandscape();
            } else {
                view.onPortrait();
            }
        }
    }

    @Override
    protected void onDestroy() {
        for (AbstractWidgetView view : mWidgets) {
            view.onActivityDestroy();
        }
        mWidgets.clear();
        mWorker.quit();
        super.onDestroy();
    }
}
