/*
 * Runs a 4x4 home-screen widget that shows a merged stream from plugin accounts. It also has a
 * status input box that broadcasts a compose request to each enabled plugin, and a last-sync line
 * that starts a refresh when tapped. Host lifecycle messages arrive in handleMessage, and resume
 * runs one second late. onWidgetResume then compares the current plugin accounts with
 * mAccountsSupportingStream and adds or removes exterior adapters in StreamListView. One
 * BroadcastReceiver listens on mIntentFilter, which grows and shrinks with those adapters, and
 * passes plugin responses through mHandler and then mUiHandler. Refreshes are tracked by a random
 * token and the per-account completion map mAccountsReloading, and
 * onLayoutRemovedOrActivityDestroy releases everything onLayoutInflated set up.
 */
package com.htc.FriendStreamWidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.FriendStreamWidget.Utilities.AccountInfo;
import com.htc.home.AbstractWidgetView;
import com.htc.home.HostActivity;
import com.htc.opensense.plugin.AmortizedHostAdapter;
import com.htc.opensense.plugin.ExteriorListAdapter;
import com.htc.opensense.plugin.HostListAdapter;
import com.htc.opensense.plugin.HtcScrollState;
import com.htc.widget.HtcAbsListView;
import com.htc.widget.HtcAdapterView;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements the text, focus, long-click and scroll listener interfaces itself, so one instance
 * serves the input field, the long presses of many views and the list's scroll state.
 */
public class FriendStreamWidgetView extends AbstractWidgetView implements Constants, TextWatcher, View.OnLongClickListener, View.OnFocusChangeListener, HtcAbsListView.OnScrollListener {

    private static final String LOG_TAG = "FriendStreamWidgetView";
    /**
     * Text shown on the refresh-time line while a refresh is running, built once from a system
     * string resource with an ellipsis appended.
     */
    private static final String UPDATE_MSG = Resources.getSystem().getString(34209956) + "...";

    /**
     * Actions the receiver always listens for; mIntentFilter is rebuilt from these plus each
     * exterior adapter's filter whenever an adapter is removed.
     */
    private static final String[] SHARED_INTENT_FILTER =
    {
            IME_CURRENT_STATE,
            ACTION_PLUGIN_COMPOSE_MESSAGE_RESPONSE,
            ACTION_PLUGIN_SYNC_STREAM_RESPONSE,
    };

    /**
     * Source of the reload token; doRefresh draws a fresh random int for each refresh so failed
     * responses from an earlier refresh can be told apart.
     */
    private static final Random sRandGenerator = new Random();
    /**
     * Static and reassigned on every inflate; keeps the last sync time under SYNC_TIME as a
     * fallback for when mPrefMgr has none.
     */
    private static SharedPreferences sSharePref = null;

    // set from resources in onLayoutInflated
    static private int MAX_LINES_EXPAND;
    static private int MAX_LINES_SHRINK;

    /**
     * START/STOP animation, loading and widget-resume codes go to mUiHandler and are handled in
     * handleUiMessage. The two POST_RECEIVE codes and WHAT_ON_DELAYED_RESUME go to mHandler and
     * handleMessage. All of them differ from 1 and 2, which handleMessage treats as host resume
     * and pause.
     */
    private static final int MSG_START_REFRESH_ANIMATION = 0x880;
    private static final int MSG_STOP_REFRESH_ANIMATION = 0x881;
    private static final int MSG_POST_RECEIVE_SYNC_STREAM_RESPONSE = 0x882;
    private static final int MSG_POST_RECEIVE_COMPOSE_RESPONSE = 0x883;
    private static final int MSG_START_LOADING_PLUGINS = 0x884;
    private static final int MSG_FINISH_LOADING_PLUGINS = 0x885;
    private static final int MSG_POST_WIDGET_RESUME = 0x886;
    /**
     * Sent one second after a host resume and removed by onWidgetPause, so a pause within that
     * second cancels the pending onWidgetResume.
     */
    private final static int WHAT_ON_DELAYED_RESUME = 0x887;
    /**
     * Key of the last sync time in sSharePref.
     */
    private static final String SYNC_TIME = "Previous Sync Time";

    private Context mWidgetContext;
    private Resources mWidgetRes;
    private ImageSpan mRefreshIcon;
    private View mWidgetView;
    /**
     * Resolution key from Utilities.getResolution, compared with DIMEN_QVGA and DIMEN_WVGA to
     * decide whether the refresh icon span is drawn.
     */
    private String mResolution;
    private TextView mRefreshTime;
    private View mRefreshTimeDelegate;
    private View mLaunchButtonDelegate;
    private MyDateTime mMyDateTime;
    /**
     * Accounts that can accept a composed message, rebuilt on each resume; it is null until the
     * first resume, which doPickServices and updateButtonPanelState check for.
     */
    private List<AccountInfo> mAccountsSupportingInput;
    /**
     * Stream accounts that currently have an exterior adapter, keyed by account type;
     * onWidgetResume compares against this map to find new and discarded accounts.
     */
    private Map<String, AccountInfo> mAccountsSupportingStream;
    private PreferenceManager mPrefMgr;

    private IntentFilter mIntentFilter;
    /**
     * Each exterior adapter's intent filter by account type, used to route non-shared actions to
     * the right adapter and to rebuild mIntentFilter.
     */
    private Map<String, IntentFilter> mExteriorIntentFilters;
    private BroadcastReceiver mReceiver;
    private AtomicInteger mReloadToken; /* accessed from multiple threads */
    private AtomicBoolean mIsReloading; /* accessed from multiple threads */
    /**
     * True from a delayed resume until the next pause; it gates the end-of-sync handling and the
     * resume UI update.
     */
    private AtomicBoolean mWidgetInSight;
    /**
     * Per-account completion flags for the running refresh. doRefresh sets them false, and each
     * becomes true when its response arrives or its account is discarded.
     */
    private Map<String, Boolean> mAccountsReloading = new HashMap<String, Boolean>();
    private HtcAlertDialog.Builder mSettingsBuilder;
    private HtcAlertDialog.Builder mLoginBuilder;

    /**
     * Reused for the list view; initListLayout forces its height to MATCH_PARENT.
     */
    private final FrameLayout.LayoutParams mListViewParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    private TextView mEmptyView;
    private ViewGroup mListViewPanel;
    private StreamListView mListView;
    private ImageView mLowerDivider;
    private ImageView mUpperDivider;
    private EditText mInputText;
    private TextView mRemainText;
    private ImageView mLaunchButton;
    private Button mUpdateButton;
    private ImageView mSettingsButton;

    private View mLogoLayout;
    private View mMainLayout;
    private View mBackground;
    private WindowManager mWinManager;
    /**
     * Reused by onResetPosition for the main layout's size, margins and gravity.
     */
    private final FrameLayout.LayoutParams mLParams =
            new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

    public int getLayoutResource() {
        return R.layout.friendstream_widget;
    }

    public int getSpanX() {
        return 4;
    }

    public int getSpanY() {
        return 4;
    }

    public boolean isHandleDirectionalKey() {
        return true;
    }

    /**
     * Only logs; no request code is acted upon.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(LOG_TAG, String.format("onActivityResult requestCode=%d, resultCode=%d", requestCode, resultCode));
    }

    /**
     * Wires every view in the inflated layout, restores the last sync time text, builds the login
     * and service-picker dialog builders, creates the list and finally registers the receiver.
     * Must run before any other callback, since nearly every field used elsewhere is assigned
     * here.
     */
    @Override
    public void onLayoutInflated(View view, int widgetId, Intent backIntent) {
        Log.i(LOG_TAG, "onLayoutInflated");
        super.onLayoutInflated(view, widgetId, backIntent);

        mWidgetView = view.findViewById(R.id.widget_frame);
        mWidgetView.setOnLongClickListener(this);

        mWidgetContext = mWidgetView.getContext();
        mWidgetRes = mWidgetContext.getResources();
        mPrefMgr = new PreferenceManager(mWidgetContext);
        sSharePref  = mWidgetContext.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);

        mWinManager = (WindowManager)mWidgetContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        mWinManager.getDefaultDisplay().getMetrics(metrics);
        // Assigned before setRefreshTimeText is called below, which reads it.
        mResolution = Utilities.getResolution(metrics.widthPixels, metrics.heightPixels);

        // Read before the input field is first expanded or shrunk, since those methods use these
        // line counts; being static, every instance shares the values last read.
        MAX_LINES_EXPAND = mWidgetRes.getInteger(R.integer.max_lines_expand);
        MAX_LINES_SHRINK = mWidgetRes.getInteger(R.integer.max_lines_shrink);

        mRefreshIcon = new ImageSpan(mWidgetContext, 33686517);
        mRefreshTime = (TextView)view.findViewById(R.id.refreshTime);

        mRefreshTimeDelegate = view.findViewById(R.id.refresh_delegate);
        ViewGroup.LayoutParams lp = mRefreshTimeDelegate.getLayoutParams();
        // The delegate view's declared width and height form the rectangle whose touches are
        // forwarded to mRefreshTime, which enlarges its tap area.
        mRefreshTimeDelegate.setTouchDelegate(new TouchDelegate(new Rect(0, 0, lp.width, lp.height), mRefreshTime));

        // -1 means no sync was recorded. mPrefMgr is consulted first and sSharePref under
        // SYNC_TIME only as a fallback; with neither, the line shows just the leading span and no
        // time.
        long syncTime = mPrefMgr.getPreviousSyncTime(-1);

        if (syncTime == -1)
            syncTime = sSharePref.getLong(SYNC_TIME, -1);

        CharSequence date_time = syncTime == -1 ? "" : setTime(syncTime);
        setRefreshTimeText(date_time);

        mRefreshTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // With a network a tap starts doRefresh. Without one, the last sync time is
                // formatted again so its relative wording, such as today or yesterday, matches the
                // current date.
                if (Utilities.isNetworkAvailable(mWidgetContext))
                    doRefresh();
                else {
                    long syncTime = mPrefMgr.getPreviousSyncTime(-1);

                    if (syncTime == -1)
                        syncTime = sSharePref.getLong(SYNC_TIME, -1);

                    final CharSequence date_time = syncTime == -1 ? "" : setTime(syncTime);

                    // Nothing is posted when no sync time exists, so the current text stays.
                    if (!TextUtils.isEmpty(date_time))
                        mUiHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                setRefreshText(date_time);
                            }
                        });
                }
            }
        });
        mRefreshTime.setOnLongClickListener(this);
        mUpperDivider = (ImageView)view.findViewById(R.id.divider_upper);
        mLowerDivider = (ImageView)view.findViewById(R.id.divider_lower);
        mLaunchButton = (ImageButton)view.findViewById(R.id.open_friendstream);
        mLaunchButtonDelegate = view.findViewById(R.id.open_friendstream_delegate);
        mRemainText = (TextView)view.findViewById(R.id.remainingWords);
        mUpdateButton = (Button)view.findViewById(R.id.update_btn);
        mSettingsButton = (ImageView)view.findViewById(R.id.select_service);
        mInputText = (EditText)view.findViewById(R.id.input_field);
        mInputText.setPrivateImeOptions("com.htc.android.htcime:WCLPOSY#25");

        mLaunchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doLaunchAP();
            }
        });
        // A fixed 100 by 100 pixel area at the top-left of the delegate view forwards touches to
        // the launch button.
        mLaunchButtonDelegate.setTouchDelegate(new TouchDelegate(new Rect(0, 0, 100, 100), mLaunchButton));
        mLaunchButton.setOnLongClickListener(this);

        mUpdateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Order matters: doCompose clears the text, so updateButtonPanelState then
                // disables the button and resets the counter. doShrinkInputField acts only on
                // empty text, so it can collapse the field only after that clear.
                doCompose();
                updateButtonPanelState();
                doShrinkInputField();
            }
        });

        mUpdateButton.setOnLongClickListener(this);

        // Shown by doPickServices when mAccountsSupportingInput is null or empty. Its positive
        // button opens the settings screen at the accounts page, but only if PKG_FRIENDSTREAM_AP
        // is installed.
        mLoginBuilder = mHostActivity.newHtcAlertDialogBuilder()
                .setTitle(mWidgetContext.getString(R.string.app_name))
                .setMessage(mWidgetContext.getString(R.string.not_loggedin) + "\n\n" + mWidgetContext.getString(R.string.login_now))
                .setPositiveButton(mWidgetContext.getString(34210111), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Utilities.isPackageAvailable(mWidgetContext, PKG_FRIENDSTREAM_AP)) {
                            Intent intent = new Intent()
                                    .setClassName(PKG_FRIENDSTREAM_AP, CLASS_FRIENDSTREAM_SETTINGS)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    .putExtra(EXTRA_SETTINGS_PAGE, PREF_SCREEN_KEY_ACCOUNTS_AND_SYNC);
                            mHostActivity.startActivity(intent);
                        }
                    }
                })
                .setNegativeButton(mWidgetContext.getString(34210112), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // Only the title is set here; doPickServices adds fresh items and buttons each time it
        // shows the dialog.
        mSettingsBuilder = mHostActivity.newHtcAlertDialogBuilder()
                .setTitle(mWidgetContext.getString(R.string.update_status));

        mSettingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doPickServices();
            }
        });
        mSettingsButton.setOnLongClickListener(this);

        mInputText.addTextChangedListener(this);
        mInputText.setOnFocusChangeListener(this);
        mInputText.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // ignore Long Click on this view
                return true;
            }
        });
        // Handles the lift itself so the caret lands where the finger was raised; downtime holds
        // the ACTION_DOWN time for the press-length check.
        mInputText.setOnTouchListener(new View.OnTouchListener() {
            private long downtime = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN :
                        downtime = SystemClock.uptimeMillis();
                        break;
                    case MotionEvent.ACTION_UP :
                        // Focus is requested on every lift, which through onFocusChange expands
                        // the field and shows the keyboard.
                        mInputText.requestFocusFromTouch();

                        long uptime = SystemClock.uptimeMillis();
                        // A press held past the system long-press timeout opens the context menu
                        // instead, and returning true keeps the EditText from also handling this
                        // lift.
                        if ((uptime - downtime) > ViewConfiguration.getLongPressTimeout()) {
                            mInputText.showContextMenu();
                            return true;
                        }

                        if (v instanceof EditText) {
                            EditText et = (EditText)v;
                            int x = (int)event.getX();
                            int y = (int)event.getY();

                            // Touch coordinates are relative to the view, so the total padding is
                            // removed to get a position inside the text layout before it is mapped
                            // to a line and then a character offset.
                            x -= et.getTotalPaddingLeft();
                            y -= et.getTotalPaddingTop();

                            Layout layout = et.getLayout();
                            int line = layout.getLineForVertical(y);
                            int off = layout.getOffsetForHorizontal(line, x);
                            Selection.setSelection(et.getText(), off);
                        }
                        break;
                }

                // Returning false lets the EditText handle the event normally after the caret has
                // been placed.
                return false;
            }
        });
        // Run once so the update button and remaining count match the empty field;
        // mAccountsSupportingInput is null at this point, so the button starts disabled.
        updateButtonPanelState();

        mLogoLayout = view.findViewById(R.id.logo_content);
        mMainLayout = view.findViewById(R.id.main_layout);
        mBackground = view.findViewById(R.id.bg_view);

        // Depends on mMainLayout and mLogoLayout being found just above; without them it returns
        // doing nothing.
        onResetPosition();
        mListViewPanel = (ViewGroup) view.findViewById(R.id.list_panel);
        initListLayout();
        // Created before the receiver is registered, because handleReceivedIntent reads
        // mReloadToken and mExteriorIntentFilters.
        mReloadToken = new AtomicInteger();
        mIsReloading = new AtomicBoolean(false);
        mWidgetInSight = new AtomicBoolean(false);
        mAccountsSupportingStream = new HashMap<String, AccountInfo>();
        mAccountsReloading = new HashMap<String, Boolean>();
        mExteriorIntentFilters = new HashMap<String, IntentFilter>();
        mIntentFilter = new IntentFilter();

        for(String sharedAction : SHARED_INTENT_FILTER)
            mIntentFilter.addAction(sharedAction);

        // Every broadcast goes to handleReceivedIntent, which decides what to do by its action.
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                handleReceivedIntent(intent);
            }
        };
        // Registered with only the shared actions; the actions of exterior adapters are added
        // later through doReregisterReceiver, and onLayoutRemovedOrActivityDestroy unregisters it.
        mApplication.registerReceiver(mReceiver, mIntentFilter);
        Log.i(LOG_TAG, "onLayoutInflated registered mReceiver");
    }

    /**
     * The empty view is added first and tied to the list with setEmptyView so it shows while the
     * list has no items, then the StreamListView is added. Every child passes long presses to
     * onLongClick so the host can start its widget long-press.
     */
    private void initListLayout()
    {
        // Inflated with a null parent and then added to mListViewPanel by hand.
        mEmptyView = (TextView)((LayoutInflater)mWidgetContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.empty, null);
        mEmptyView.setOnLongClickListener(this);
        mListViewPanel.addView(mEmptyView);
        mEmptyView.setText(34209955);

        mListView = new StreamListView(mWidgetContext, mHostActivity, mHostView);
        mListView.setEmptyView(mEmptyView);

        mListView.setSelector(mResContext.getResources().getDrawable(R.drawable.list_selector_background));
        mListView.setCacheColorHint(Color.TRANSPARENT);
        mListView.setPadding(0, 0, 0, 0);
        mListView.setVerticalScrollBarEnabled(false);
        mListView.setFocusable(false);
        // single choice mode
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // Set to MATCH_PARENT here so the list fills the panel even though the params were built
        // with WRAP_CONTENT.
        mListViewParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        mListView.setLayoutParams(mListViewParams);
        mListView.setVerticalFadingEdgeEnabled(false);
        mListView.setTopRound(null);
        mListView.setTopBorderHeight(0);
        mListView.setBackgroundDrawable(null);
        mListView.setOnLongClickListener(this);
        mListView.setOnScrollListener(this);
        mListViewPanel.addView(mListView);
        mListViewPanel.setClickable(true);
        mListViewPanel.setLongClickable(true);
        mListViewPanel.setOnLongClickListener(this);
    }

    /**
     * Reverses initListLayout; StreamListView.onDestroy unloads every exterior adapter. The fields
     * are nulled afterwards, so this can run only once per inflate.
     */
    private void destroyListLayout()
    {
        mListViewPanel.removeAllViews();
        mListViewPanel.setOnLongClickListener(null);
        mListViewPanel = null;
        mEmptyView.setOnLongClickListener(null);
        mEmptyView = null;
        mListView.setOnLongClickListener(null);
        mListView.setOnScrollListener(null);
        mListView.onDestroy();
        mListView = null;
    }

    /**
     * Dispatches by action. A keyboard-state change may shrink the input field, and compose and
     * sync responses are checked and queued to mHandler. Any other action goes to each exterior
     * adapter whose filter contains it.
     */
    private void handleReceivedIntent(Intent intent) {
        final String action = intent.getAction();

        if (!TextUtils.isEmpty(action)) {

            // When the soft keyboard reports hidden the field collapses, but doShrinkInputField
            // leaves it expanded while it still holds text.
            if (action.equals(IME_CURRENT_STATE)) {
                boolean isCurrentlyVisible = intent.getBooleanExtra("SIP_VISIBLE", false);
                Log.d(LOG_TAG, String.format("handleReceivedIntent SIP isCurrentlyVisisble=%b", isCurrentlyVisible));

                if (!isCurrentlyVisible) {
                    doShrinkInputField();
                }
            } else if (action.equals(ACTION_PLUGIN_COMPOSE_MESSAGE_RESPONSE)) {
                // Responses without an account type are dropped with an error, since the adapter
                // lookup is keyed by it.
                String accountType = intent.getStringExtra(EXTRA_ACCOUNT_TYPE);

                if (TextUtils.isEmpty(accountType))
                    Log.e(LOG_TAG, "handleReceivedIntent COMPOSE_MSG_RESPONSE invalid accountType");
                else
                    mHandler.obtainMessage(MSG_POST_RECEIVE_COMPOSE_RESPONSE, intent).sendToTarget();

            } else if (action.equals(ACTION_PLUGIN_SYNC_STREAM_RESPONSE)) {
                boolean result = intent.getBooleanExtra(EXTRA_RESULT, false);

                // Only failed responses must carry the current reload token; successful ones are
                // accepted whatever they carry. Example: doRefresh set the token to 1234, so a
                // failure carrying 99 from an earlier refresh is dropped, and so is a failure with
                // no token at all.
                if (!result) {
                    if (!intent.hasExtra(EXTRA_RELOAD_TOKEN)) {
                        Log.e(LOG_TAG, "handleReceivedIntent SYNC_STREAM_RESPONSE no token");

                        return;
                    }
                    int recToken = intent.getIntExtra(EXTRA_RELOAD_TOKEN, -1);

                    // When a refresh finishes the token is reset to 0, so a late failure carrying
                    // the old nonzero token no longer matches.
                    if (mReloadToken.get() != recToken) {
                        Log.e(LOG_TAG, "handleReceivedIntent SYNC_STREAM_RESPONSE wrong token " + recToken);

                        return;
                    }
                }
                String accountType = intent.getStringExtra(EXTRA_ACCOUNT_TYPE);

                if (TextUtils.isEmpty(accountType))
                    Log.e(LOG_TAG, "handleReceivedIntent SYNC_STREAM_RESPONSE invalid accountType");
                else
                    mHandler.obtainMessage(MSG_POST_RECEIVE_SYNC_STREAM_RESPONSE, intent).sendToTarget();
            } else {

                // Several adapters' filters may claim the same action, and each matching adapter
                // receives the intent. mListView is checked because it is null after
                // destroyListLayout.
                if (mListView != null) {
                    for (Map.Entry<String,IntentFilter> entry : mExteriorIntentFilters.entrySet()) {
                        IntentFilter filter = entry.getValue();

                        if (filter.hasAction(action)) {
                            ExteriorListAdapter adapter = mListView.getExteriorAdapter(entry.getKey());

                            if (adapter != null)
                                adapter.onReceiveIntent(intent);
                        }
                    }
                }
            }
        }
    }

    /**
     * Both host teardown paths share one cleanup.
     */
    @Override
    public void onLayoutRemoved() {
        super.onLayoutRemoved();
        onLayoutRemovedOrActivityDestroy();
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        onLayoutRemovedOrActivityDestroy();
    }

    /**
     * Releases the receiver, the list and every listener, and nulls the view and data references.
     * Setting mReceiver to null also turns doReregisterReceiver into a no-op after teardown.
     */
    private void onLayoutRemovedOrActivityDestroy() {
        Log.d(LOG_TAG, "onLayoutRemovedOrActivityDestroy");

        if (mReceiver != null) {
            mApplication.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        destroyListLayout();
        mLaunchButton.setOnClickListener(null);
        mLaunchButton.setOnLongClickListener(null);
        mUpdateButton.setOnClickListener(null);
        mUpdateButton.setOnLongClickListener(null);
        mSettingsButton.setOnClickListener(null);
        mSettingsButton.setOnLongClickListener(null);
        mRefreshTime.setOnClickListener(null);
        mRefreshTime.setOnLongClickListener(null);
        mInputText.setOnFocusChangeListener(null);
        mInputText.setOnLongClickListener(null);
        mInputText.setOnTouchListener(null);
        mWidgetView.setOnLongClickListener(null);
        mWidgetContext = null;
        mWidgetRes = null;
        mWidgetView = null;
        mRefreshIcon = null;
        mLowerDivider = null;
        mUpperDivider = null;
        mInputText = null;
        mLaunchButton = null;
        mLaunchButtonDelegate = null;
        mRefreshTime = null;
        mRefreshTimeDelegate = null;
        mRemainText = null;
        mUpdateButton = null;
        mSettingsButton = null;
        mSettingsBuilder = null;
        mLoginBuilder = null;

        if (mAccountsSupportingInput != null) {
            mAccountsSupportingInput.clear();

            mAccountsSupportingInput = null;
        }

        if (mAccountsSupportingStream != null) {
            mAccountsSupportingStream.clear();

            mAccountsSupportingStream = null;
        }

        mMainLayout = null;
        mLogoLayout = null;
    }

    public int getNotifyType() {
        return 20;
    }

    /**
     * Handles messages sent to mHandler. Code 1 schedules the delayed resume and code 2 pauses.
     * Sync and compose responses arrive here from handleReceivedIntent and are passed on to the UI
     * queue, and unknown codes go to the superclass.
     */
    @Override
    public void handleMessage(Message msg) {

        switch (msg.what) {

            case 1 : // widget resumed by host
                // A second resume within the second queues another delayed resume, so
                // onWidgetResume can run more than once.
                mHandler.sendEmptyMessageDelayed(WHAT_ON_DELAYED_RESUME, 1000);
            break;

            case 2 : // widget paused by host
                onWidgetPause();
            break;

            case WHAT_ON_DELAYED_RESUME :
                onWidgetResume();
            break;

            // Records the sync time when a network is up and marks the account done. It then hands
            // the intent to the account's adapter on the UI queue and ends the refresh once every
            // tracked account has answered while the widget is in sight.
            case MSG_POST_RECEIVE_SYNC_STREAM_RESPONSE : {
                Intent intent = (Intent)msg.obj;
                Bundle bundle = intent.getExtras();
                final int token = bundle.getInt(EXTRA_RELOAD_TOKEN);
                final String accountType = bundle.getString(EXTRA_ACCOUNT_TYPE);
                boolean result = bundle.getBoolean(EXTRA_RESULT);
                Log.i(LOG_TAG, String.format("MSG_POST_RECEIVE_SYNC_STREAM_RESPONSE %d %s %b", token, accountType, result));

                // Written to both mPrefMgr and sSharePref, the same two stores the readers consult
                // in that order.
                if (Utilities.isNetworkAvailable(mWidgetContext)) {
                    long syncTime = System.currentTimeMillis();
                    mPrefMgr.setPreviousSyncTime(syncTime);
                    SharedPreferences.Editor edit = sSharePref.edit();
                    edit.putLong(SYNC_TIME, syncTime);
                    edit.commit();
                }

                // A response for an account that is not part of the current refresh stops the
                // animation at once. For a tracked account only its flag is set, and the animation
                // stops below when all flags are true.
                if (mAccountsReloading.containsKey(accountType))
                    mAccountsReloading.put(accountType, true);
                else
                    mUiHandler.obtainMessage(MSG_STOP_REFRESH_ANIMATION, true).sendToTarget();

                for (Map.Entry<String, Boolean> entry : mAccountsReloading.entrySet())
                    Log.i(LOG_TAG, String.format("  %s: %b", entry.getKey(), entry.getValue()));

                // The adapter is looked up on the UI queue, where the list's adapters are added
                // and removed.
                mUiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        ExteriorListAdapter adapter = mListView.getExteriorAdapter(accountType);

                        if (adapter != null)
                            adapter.onReceiveIntent(intent);
                    }
                });

                // compareAndSet lets only one caller end a refresh: it flips mIsReloading back to
                // false, resets the token to 0, clears the flags and asks the UI to show the new
                // sync time. When the widget is out of sight the refresh stays marked as running
                // until onWidgetResume ends it.
                if (isSyncComplete() && mWidgetInSight.get()) {

                    if (mIsReloading.compareAndSet(true, false)) {
                        mReloadToken.set(0);
                        mAccountsReloading.clear();

                        mUiHandler.obtainMessage(MSG_STOP_REFRESH_ANIMATION, true).sendToTarget();
                    }
                }
            }
            break;

            // Forwards a compose response to its account's adapter on the UI queue.
            case MSG_POST_RECEIVE_COMPOSE_RESPONSE : {
                final Intent intent = (Intent)msg.obj;
                String accountType = intent.getStringExtra(EXTRA_ACCOUNT_TYPE);
                final ExteriorListAdapter adapter = mListView.getExteriorAdapter(accountType);

                // Returning here ends handleMessage without passing the message to the superclass.
                if (adapter == null) {
                    Log.e(LOG_TAG, "MSG_POST_RECEIVE_COMPOSE_RESPONSE invalid accountType " + accountType);

                    return;
                }
                Log.i(LOG_TAG, "MSG_POST_RECEIVE_COMPOSE_RESPONSE " + accountType);

                mUiHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        if (adapter != null)
                            adapter.onReceiveIntent(intent);
                    }
                });
            }
            break;

            default :
                super.handleMessage(msg);
            break;
        }
    }

    /**
     * Handles messages sent to mUiHandler, which is where the views are changed.
     */
    @Override
    public void handleUiMessage(Message msg) {
        switch (msg.what) {

            case MSG_START_REFRESH_ANIMATION :
                doStartRefreshAnimation();
            break;

            case MSG_STOP_REFRESH_ANIMATION :
                // A Boolean true payload shows the last sync time once the animation stops; any
                // other payload only ends the animation and leaves the text as it is.
                if ((msg.obj != null) && (msg.obj instanceof Boolean) && ((Boolean)msg.obj)) {
                    long syncTime = mPrefMgr.getPreviousSyncTime(-1);

                    if (syncTime == -1)
                        syncTime = sSharePref.getLong(SYNC_TIME, -1);
                    CharSequence date_time = syncTime == -1 ? "" : setTime(syncTime);
                    doStopRefreshAnimation(date_time);
                } else
                    doStopRefreshAnimation();
            break;

            case MSG_START_LOADING_PLUGINS :
                setLoadingView(true);
            break;

            case MSG_FINISH_LOADING_PLUGINS :
                setLoadingView(false);
            break;

            // Ignored once the widget is out of sight. arg1 is 1 when any stream account is logged
            // in, and arg2 is 1 when every such account is hidden by display settings; together
            // they choose the empty-view text and what a tap on it opens.
            case MSG_POST_WIDGET_RESUME :
                if (mWidgetInSight.get()) {
                    Log.d(LOG_TAG, "MSG_POST_WIDGET_RESUME in UI thread");

                    if (mEmptyView != null) {

                        // Not logged in: tapping the empty view opens the settings accounts page
                        // if PKG_FRIENDSTREAM_AP is installed.
                        if (msg.arg1 != 1) {
                            mEmptyView.setText(mWidgetContext.getString(R.string.not_loggedin) + "\n" + mWidgetContext.getString(R.string.login_now_tap));
                            mEmptyView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (Utilities.isPackageAvailable(mWidgetContext, PKG_FRIENDSTREAM_AP)) {
                                        Intent intent = new Intent()
                                                   .setClassName(PKG_FRIENDSTREAM_AP, CLASS_FRIENDSTREAM_SETTINGS)
                                                   .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                   .putExtra(EXTRA_SETTINGS_PAGE, PREF_SCREEN_KEY_ACCOUNTS_AND_SYNC);
                                        mHostActivity.startActivity(intent);
                                    }
                                }
                            });
                        } else if (msg.arg2 == 1) {
                            // Logged in but every plugin hidden: tapping opens the show-updates
                            // settings page instead.
                            mEmptyView.setText(mWidgetContext.getString(R.string.plugins_disabled) + "\n" + mWidgetContext.getString(R.string.enable_updates));
                            mEmptyView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (Utilities.isPackageAvailable(mWidgetContext, PKG_FRIENDSTREAM_AP)) {
                                        Intent intent = new Intent()
                                                   .setClassName(PKG_FRIENDSTREAM_AP, CLASS_FRIENDSTREAM_SETTINGS)
                                                   .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                   .putExtra(EXTRA_SETTINGS_PAGE, PREF_SCREEN_KEY_SHOW_UPDATES);
                                        mHostActivity.startActivity(intent);
                                    }
                                }
                            });
                        } else {
                            // Normal case: plain empty-list text and no click action, which
                            // removes any listener set by an earlier resume.
                            mEmptyView.setText(R.string.listempty);
                            mEmptyView.setOnClickListener(null);
                        }
                    }
                    updateButtonPanelState();

                    // Any failure, such as an adapter that is not a HostListAdapter, is swallowed
                    // so the resume handling still finishes.
                    try {
                        final HostListAdapter adapter = (HostListAdapter)mListView.getAdapter();
                        mUiHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            break;

            default :
                super.handleUiMessage(msg);
            break;
        }
    }

    /**
     * Reuses one MyDateTime, creating it on first use, and returns the relative text for the given
     * time in milliseconds.
     */
    private CharSequence setTime(long pre_time)
    {

        if (mMyDateTime == null)
            mMyDateTime = new MyDateTime(mHostActivity, new Date(pre_time));
        else
            mMyDateTime.updateDate(new Date(pre_time));

        return mMyDateTime.getTimeDate();
    }

    /**
     * True when every tracked account has answered; an empty map, as after clear, also counts as
     * complete.
     */
    private boolean isSyncComplete() {
        boolean allCompleted = true;

        for (boolean b : mAccountsReloading.values())
            if (!b)
                allCompleted = false;

        return allCompleted;
    }

    /**
     * Drops the account, rebuilds mIntentFilter without its actions and re-registers, then removes
     * its adapter from the list on the UI queue. The receiver is touched only if the account had a
     * filter.
     */
    private void doRemoveExteriorAdapter(final String accountType)
    {
        mAccountsSupportingStream.remove(accountType);
        IntentFilter filter = mExteriorIntentFilters.remove(accountType);

        // Rebuilt from scratch, shared actions first and then every remaining adapter's actions,
        // so an action that another adapter also uses stays registered.
        if (filter != null) {
            mIntentFilter = new IntentFilter();

            for(String sharedAction : SHARED_INTENT_FILTER)
                mIntentFilter.addAction(sharedAction);

            for (IntentFilter intentFilter : mExteriorIntentFilters.values()) {
                Iterator<String> iter = intentFilter.actionsIterator();

                while(iter.hasNext()) {
                    String action = iter.next();
                    mIntentFilter.addAction(action);
                }
            }
            doReregisterReceiver();
        }
        // The removal runs later on the UI queue, after mListView may already have been destroyed,
        // so it is checked there.
        mUiHandler.post(new Runnable() {

            @Override
            public void run() {

                if ((mListView != null) && !TextUtils.isEmpty(accountType))
                    mListView.removeExteriorAdapter(accountType);
            }
        });
    }

    /**
     * Loads a plugin's exterior adapter. Only if the adapter reports isSorted is it configured and
     * its data loaded on the calling thread; it is then added to the list and its intent filter
     * merged on the UI queue. An adapter that is not sorted is never attached, yet its account
     * stays in mAccountsSupportingStream.
     */
    private void doAddExteriorAdapter(AccountInfo account)
    {
        final String accountType = account.type;
        final ExteriorListAdapter adapter = HostListAdapter.loadExteriorAdapter(mHostActivity, account.plugin);

        if (adapter.isSorted()) {
            // The bundle requests all data types, passes -1 as the user link color and names the
            // widget as the host identity.
            Bundle bundle = new Bundle();
            bundle.putString(PARAM_DATA_TYPE, DATA_TYPE_ALL);
            bundle.putInt(PARAM_USER_LINK_COLOR, -1);
            bundle.putInt(PARAM_HOST_IDENTITY, IDENTITY_FRIENDSTREAM_WIDGET);
            adapter.setDataBundle(bundle);
            adapter.loadData();
            mUiHandler.post(new Runnable() {

                @Override
                public void run() {

                    if ((mListView != null) && (adapter != null)) {
                        mListView.addExteriorAdapter(accountType, adapter);
                    }
                    // The filter is merged after the adapter is added, and the receiver is
                    // re-registered even when the adapter has no filter.
                    IntentFilter filter = adapter.getIntentFilter();

                    if (filter != null) {
                        mExteriorIntentFilters.put(accountType, filter);

                        for (Iterator<String> iter = filter.actionsIterator(); iter.hasNext(); ) {
                            String action = iter.next();
                            mIntentFilter.addAction(action);
                        }
                    }
                    doReregisterReceiver();
                }
            });
        }
    }

    /**
     * Unregisters and registers again so the receiver listens on the current mIntentFilter;
     * skipped after teardown, when mReceiver is null.
     */
    private void doReregisterReceiver() {

        if (mReceiver != null) {
            mApplication.unregisterReceiver(mReceiver);
            mApplication.registerReceiver(mReceiver, mIntentFilter);
        }
    }

    /**
     * Runs one second after a host resume. Rebuilds the list of accounts that can compose and
     * narrows the plugin accounts to displayable stream accounts. It then adds and removes
     * adapters for the difference, ends a pending refresh if it can, and asks the UI to update the
     * empty view and buttons.
     */
    private void onWidgetResume() {
        Log.i(LOG_TAG, "onWidgetResume (Delayed)");
        mWidgetInSight.set(true);
        mAccountsSupportingInput = new ArrayList<AccountInfo>();
        Map<String, AccountInfo> accounts = Utilities.getPluginAccounts(mWidgetContext);
        Iterator<AccountInfo> iter = accounts.values().iterator();

        while (iter.hasNext()) {
            AccountInfo account = iter.next();

            // An input account needs a name and a target activity with both package and class
            // names, since doCompose addresses its broadcast to that component.
            if (account.supportsInput &&
                    !TextUtils.isEmpty(account.name) &&
                    ((account.infoInput != null) && (account.infoInput.activityInfo != null)) &&
                    !TextUtils.isEmpty(account.infoInput.activityInfo.packageName) &&
                    !TextUtils.isEmpty(account.infoInput.activityInfo.name)) {
                mAccountsSupportingInput.add(account);
                // Reading with default true and writing the value back stores an explicit true for
                // accounts seen for the first time, so they start checked in the picker.
                boolean composable = mPrefMgr.getPluginComposable(account.type, true);
                mPrefMgr.setPluginComposable(account.type, composable);
            }

            // Removing through the values iterator removes the entry from accounts. Accounts
            // without stream support, a name or a plugin component are dropped; while mListView is
            // null every account is dropped.
            if ((mListView == null) ||
                    !account.supportsStream ||
                    TextUtils.isEmpty(account.name) ||
                    (account.plugin == null) || (account.plugin.component_name == null))
                iter.remove();
        }
        // Logged in means at least one stream-capable account remains, counted before display
        // preferences are applied.
        boolean isLoggedIn = accounts.size() > 0;

        iter = accounts.values().iterator();

        while (iter.hasNext()) {
            AccountInfo account = iter.next();
            if (!mPrefMgr.getPluginDisplayable(account.type, true)) {
                iter.remove();
            }
        }
        // Example: two stream accounts that are both hidden in display preferences give isLoggedIn
        // true and isPluginDisabled true, so the empty view offers the show-updates settings.
        boolean isPluginDisabled = accounts.size() == 0;
        // new_accounts is current minus already loaded, and discarded_accounts is already loaded
        // minus current. Example: loaded {A, B} and current {B, C} give new {C} and discarded {A}.
        Set<String> new_accounts = new HashSet<String>(accounts.keySet());
        new_accounts.removeAll(mAccountsSupportingStream.keySet());
        Set<String> discarded_accounts = new HashSet<String>(mAccountsSupportingStream.keySet());
        discarded_accounts.removeAll(accounts.keySet());

        // The list is detached and shows the loading text only when something changes;
        // MSG_FINISH_LOADING_PLUGINS reattaches it after the changes are queued.
        if ((discarded_accounts.size() > 0) ||
                (new_accounts.size() > 0))
            mUiHandler.sendEmptyMessage(MSG_START_LOADING_PLUGINS);

        if (discarded_accounts.size() > 0) {
            for (String accountType : discarded_accounts)
                doRemoveExteriorAdapter(accountType);
        }

        if (new_accounts.size() > 0) {

            for (String accountType : new_accounts) {
                AccountInfo account = accounts.get(accountType);
                mAccountsSupportingStream.put(accountType, account);
                doAddExteriorAdapter(account);
            }
            mUiHandler.sendEmptyMessage(MSG_FINISH_LOADING_PLUGINS);
        } else if (discarded_accounts.size() > 0)
            mUiHandler.sendEmptyMessage(MSG_FINISH_LOADING_PLUGINS);

        // Discarded accounts will never answer, so their flags are set true to let a running
        // refresh complete.
        for (String account_type : discarded_accounts) {
            if (mAccountsReloading.containsKey(account_type))
                mAccountsReloading.put(account_type, true);
        }

        // With nothing tracked isSyncComplete is true, but compareAndSet succeeds only while a
        // refresh is running. With no usable stream account the last sync time is shown in any
        // case.
        if (isSyncComplete() && mIsReloading.compareAndSet(true, false)) {
            mReloadToken.set(0);
            mAccountsReloading.clear();
            mUiHandler.obtainMessage(MSG_STOP_REFRESH_ANIMATION, true).sendToTarget();
        } else if (!isLoggedIn || isPluginDisabled)
            mUiHandler.obtainMessage(MSG_STOP_REFRESH_ANIMATION, true).sendToTarget();

        // arg1 and arg2 carry isLoggedIn and isPluginDisabled as 1 or 0 for handleUiMessage.
        if (mWidgetInSight.get()) {
            mUiHandler.obtainMessage(MSG_POST_WIDGET_RESUME, isLoggedIn ? 1 : 0, isPluginDisabled ? 1 : 0).sendToTarget();
        }
        accounts.clear();
        new_accounts.clear();
        discarded_accounts.clear();
    }

    /**
     * Marks the widget out of sight and cancels a pending delayed resume; loaded adapters stay
     * attached.
     */
    private void onWidgetPause() {
        Log.i(LOG_TAG, "onWidgetPause");
        mWidgetInSight.set(false);
        mHandler.removeMessages(WHAT_ON_DELAYED_RESUME);
    }

    /**
     * Starts a refresh only if stream accounts exist and none is already running; otherwise
     * nothing happens, not even the text change.
     */
    private void doRefresh() {
        Log.i(LOG_TAG, "doRefresh");

        if ((mAccountsSupportingStream.size() > 0) &&
                mIsReloading.compareAndSet(false, true)) {
            mUiHandler.sendEmptyMessage(MSG_START_REFRESH_ANIMATION);
            // Every stream account starts as not answered, so isSyncComplete stays false until
            // each one responds or is discarded.
            mAccountsReloading.clear();

            for (AccountInfo account : mAccountsSupportingStream.values()) {
                Log.i(LOG_TAG, "  " + account.type);
                mAccountsReloading.put(account.type, false);
            }
            // A new random token for each refresh is sent with the broadcast so failed responses
            // can be matched to it.
            mReloadToken.set(sRandGenerator.nextInt());
            Intent intent = new Intent(ACTION_PLUGIN_SYNC_STREAM);
            intent.putExtra(EXTRA_RELOAD_TOKEN, mReloadToken.get());
            mWidgetContext.sendBroadcast(intent);
            Log.i(LOG_TAG, "doRefresh token=" + mReloadToken.get());
        }
    }

    /**
     * Opens the app's main activity only if PKG_FRIENDSTREAM_AP is installed; otherwise the tap
     * does nothing.
     */
    private void doLaunchAP() {
        if (Utilities.isPackageAvailable(mWidgetContext, PKG_FRIENDSTREAM_AP)) {
            Intent intent = new Intent();
            intent.setClassName(PKG_FRIENDSTREAM_AP, CLASS_FRIENDSTREAM_AP);
            mHostActivity.startActivity(intent);
        }
    }

    /**
     * Shows a multi-choice dialog of input accounts with their composable flags, or the login
     * dialog when there are none.
     */
    private void doPickServices() {
        if ((mAccountsSupportingInput != null) && (mAccountsSupportingInput.size() > 0)) {
            // Sorting fixes the order, so index i in descriptions and bools matches
            // mAccountsSupportingInput.get(i) when Done writes the choices back.
            Collections.sort(mAccountsSupportingInput);
            final CharSequence[] descriptions = new CharSequence[mAccountsSupportingInput.size()];
            final boolean[] bools = new boolean[mAccountsSupportingInput.size()];
            int i = 0;

            for (AccountInfo account : mAccountsSupportingInput) {
                descriptions[i] = account.infoInput.activityInfo.loadLabel(mWidgetContext.getPackageManager());
                try {
                    bools[i] = mPrefMgr.getPluginComposable(account.type, true);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "mPrefMgr key does not exist!", e);
                    bools[i] = true;
                }
                i++;
            }
            // Checks only change the local bools array. Nothing is saved unless Done is pressed,
            // and Cancel just refreshes the button state.
            mSettingsBuilder.setMultiChoiceItems(descriptions, bools, new DialogInterface.OnMultiChoiceClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked)
                {
                    bools[which] = isChecked;
                }
            })
            .setPositiveButton(mWidgetContext.getString(R.string.done), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Depends on the list keeping the order it had when the dialog was built, so
                    // each bools entry lands on its own account.
                    for (int i = 0; i < mAccountsSupportingInput.size(); i++)
                        mPrefMgr.setPluginComposable(mAccountsSupportingInput.get(i).type, bools[i]);

                    updateButtonPanelState();
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    updateButtonPanelState();
                }
            })
            .create()
            .show();
        } else
            mLoginBuilder.create().show();
    }

    /**
     * Without a network only a toast is shown and the text is kept. Otherwise each enabled input
     * account gets a toast and a compose broadcast carrying the current text, addressed to its
     * activity's component. The keyboard is then hidden and the field cleared.
     */
    private void doCompose() {
        if (!Utilities.isNetworkAvailable(mWidgetContext))
            Toast.makeText(mWidgetContext, R.string.connection_disabled, Toast.LENGTH_LONG).show();
        else {

            // Each account whose composable flag is true gets its own broadcast, and replies come
            // back as ACTION_PLUGIN_COMPOSE_MESSAGE_RESPONSE. A failed preference read counts as
            // disabled here, whereas doPickServices treats it as checked.
            for (AccountInfo account : mAccountsSupportingInput) {
                boolean enabled = false;

                try {
                    enabled = mPrefMgr.getPluginComposable(account.type, true);
                } catch (Exception e) {
                }

                if (enabled) {
                    Toast.makeText(mWidgetContext,
                            mWidgetContext.getString(34209954) + " " + account.infoInput.activityInfo.loadLabel(mWidgetContext.getPackageManager()) + "...",
                            Toast.LENGTH_SHORT)
                            .show();
                    Intent intent = new Intent(ACTION_PLUGIN_COMPOSE_MESSAGE);
                    intent.setClassName(account.infoInput.activityInfo.packageName, account.infoInput.activityInfo.name);
                    intent.putExtra(EXTRA_MESSAGE, mInputText.getText().toString());
                    mWidgetContext.sendBroadcast(intent);
                }
            }
            InputMethodManager imm = (InputMethodManager)mWidgetContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mInputText.getWindowToken(), 0);
            // Clearing the text triggers afterTextChanged and so updateButtonPanelState.
            mInputText.setText("");
        }
    }

    /**
     * Shows the update and settings controls and the remaining count, swaps which divider is
     * visible and grows the field to MAX_LINES_EXPAND lines.
     */
    private void doExpandInputField() {
        mUpperDivider.setVisibility(View.GONE);
        mLowerDivider.setVisibility(View.VISIBLE);
        mUpdateButton.setVisibility(View.VISIBLE);
        mSettingsButton.setVisibility(View.VISIBLE);
        mRemainText.setVisibility(View.VISIBLE);

        mInputText.setLines(MAX_LINES_EXPAND);

        final View parentLayout = (View)mSettingsButton.getParent();
        // Posted so the settings button is laid out with its new visibility before its hit
        // rectangle is read.
        parentLayout.post(new Runnable() {
            public void run() {
                Rect r = new Rect();

                mSettingsButton.getHitRect(r);

                // expand touchable area to make sure touch to open settings is working fine.
                r.left -= 30;
                parentLayout.setTouchDelegate(new TouchDelegate(r, mSettingsButton));
            }
        });
    }

    /**
     * Collapses only when the field is empty, so text being written keeps the controls visible;
     * also drops the settings touch delegate added on expand.
     */
    private void doShrinkInputField() {

        if (mInputText != null && TextUtils.isEmpty(mInputText.getText())) {
            final View parentLayout = (View)mSettingsButton.getParent();
            parentLayout.setTouchDelegate(null);
            mUpperDivider.setVisibility(View.VISIBLE);
            mLowerDivider.setVisibility(View.INVISIBLE);
            mUpdateButton.setVisibility(View.GONE);
            mSettingsButton.setVisibility(View.GONE);
            mRemainText.setVisibility(View.GONE);
            mInputText.setLines(MAX_LINES_SHRINK);
        }
    }

    /**
     * Only replaces the refresh line with UPDATE_MSG; nothing actually animates.
     */
    private void doStartRefreshAnimation() {
        Log.i(LOG_TAG, "Animation starts");
        setRefreshText(UPDATE_MSG);
    }

    /**
     * Only logs; callers that want the sync time shown again use the overload.
     */
    private void doStopRefreshAnimation() {
        Log.i(LOG_TAG, "Animation ends");
    }

    private void doStopRefreshAnimation(CharSequence text) {
        doStopRefreshAnimation();
        setRefreshText(text);
    }

    /**
     * Puts a one-character span holding mRefreshIcon first, except on DIMEN_QVGA or a resolution
     * ending in DIMEN_WVGA, then appends the text. mRefreshTime is looked up again if it has been
     * cleared.
     */
    private void setRefreshText(CharSequence text) {

        if (null == mRefreshTime)
            mRefreshTime = (TextView)mHostView.findViewById(R.id.refreshTime);

        SpannableStringBuilder ssb = new SpannableStringBuilder(" ");

        if (!mResolution.equals(DIMEN_QVGA) &&
                !mResolution.endsWith(DIMEN_WVGA))
            ssb.setSpan(mRefreshIcon, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append(text);
        mRefreshTime.setText(ssb.subSequence(0, ssb.length()));
    }

    /**
     * true detaches the adapter so the empty view shows the loading text while adapters change;
     * false reattaches mHostAdapter.
     */
    private void setLoadingView(boolean init) {

        if (init) {
            mListView.setAdapter(null);

            if (mEmptyView != null)
                mEmptyView.setText(34209955);
        } else
            mListView.setAdapter(mListView.mHostAdapter);
    }

    /**
     * Enables the update button only when the text is non-empty, within MAX_TEXT_COUNT, and at
     * least one input account is composable. The counter shows MAX_TEXT_COUNT minus the text
     * length.
     */
    private void updateButtonPanelState() {
        boolean enable = false;

        if (mInputText.length() > 0 &&
                mInputText.length() <= MAX_TEXT_COUNT &&
                mAccountsSupportingInput != null &&
                mAccountsSupportingInput.size() > 0) {
            for (AccountInfo account : mAccountsSupportingInput) {

                if (mPrefMgr != null && mPrefMgr.getPluginComposable(account.type, true)) {
                    enable = true;
                    break;
                }
            }
        }
        mUpdateButton.setEnabled(enable);

        // Example: if MAX_TEXT_COUNT were 140, then 150 characters would show -10 in red and the
        // button would stay disabled.
        int remain_count = MAX_TEXT_COUNT - mInputText.length();
        mRemainText.setText(String.valueOf(remain_count));

        if (remain_count < 0)
            mRemainText.setTextColor(Color.RED);
        else
            mRemainText.setTextColor(mWidgetRes.getColor(R.color.remaining_word));
    }

    /**
     * Runs after every edit, including the programmatic clear in doCompose.
     */
    @Override
    public void afterTextChanged(Editable s) {
        updateButtonPanelState();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Every long press this class receives, whatever view it came from, goes to the host as a long
     * press on mWidgetView; returns false once the widget is detached.
     */
    @Override
    public boolean onLongClick(View v) {

        if (mHostView != null && mHostActivity != null)
            return mHostActivity.onLongClick(mWidgetView);

        return false;
    }

    /**
     * The delays let the focus change settle. Gaining focus expands the field and shows the
     * keyboard after 300 ms, and losing it hides the keyboard and tries to shrink after 150 ms.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        if (v != null && mInputText != null && v.getId() == mInputText.getId()) {
            final InputMethodManager inputManager = (InputMethodManager) mWidgetContext.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (hasFocus) {
                mInputText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doExpandInputField();
                        inputManager.showSoftInput(mInputText, 0);
                    }
                }, 300L);
            } else {
                mInputText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        inputManager.hideSoftInputFromWindow(mInputText.getWindowToken(), 0);
                        doShrinkInputField();
                    }
                }, 150L);
            }
        }
    }


    /**
     * Same as setRefreshText, but the icon is left out only when mResolution equals DIMEN_QVGA or
     * DIMEN_WVGA exactly; it sets the first text in onLayoutInflated.
     */
    private void setRefreshTimeText(CharSequence text) {

        if (null == mRefreshTime)
            mRefreshTime = (TextView)mHostView.findViewById(R.id.refreshTime);

        SpannableStringBuilder ssb = new SpannableStringBuilder(" ");

        if (!mResolution.equals(DIMEN_QVGA) &&
                !mResolution.equals(DIMEN_WVGA))
            ssb.setSpan(mRefreshIcon, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append(text);
        mRefreshTime.setText(ssb.subSequence(0, ssb.length()));
    }

    /**
     * Both orientations recompute the margins and background through onResetPosition.
     */
    protected void onLandscape() {
        onResetPosition();
    }

    protected void onPortrait() {
        onResetPosition();
    }

    // Set the widget margin
    private void onResetPosition() {

        // These fields are null before inflation and after teardown.
        if (mMainLayout == null || mLogoLayout == null) {
            // not on stage, do nothing
            return;
        }

        // Set size by screen size.
        DisplayMetrics metrics = new DisplayMetrics();
        mWinManager.getDefaultDisplay().getMetrics(metrics);
        Rect rect = new Rect(0, 0, 0, 0);

        // Applies only when either screen dimension equals HVGA.x or WQVGA.x; on other screens the
        // main layout keeps its inflated parameters. The background depends on whether the screen
        // is taller than it is wide.
        if ((metrics.heightPixels == HVGA.x) || (metrics.widthPixels == HVGA.x)
                || (metrics.heightPixels == WQVGA.x) || (metrics.widthPixels == WQVGA.x)) {
            rect.top = mWidgetRes.getInteger(R.integer.normal_marginTop);
            rect.left = mWidgetRes.getInteger(R.integer.normal_marginLeft);
            rect.right = mWidgetRes.getInteger(R.integer.normal_marginRight);
            mLParams.width = mWidgetRes.getInteger(R.integer.friendstream_widget_width);
            mLParams.height = mWidgetRes.getInteger(R.integer.friendstream_widget_height);
            mLParams.gravity = Gravity.NO_GRAVITY;
            mLParams.setMargins(rect.left, rect.top, rect.right, 0);
            mMainLayout.setLayoutParams(mLParams);

            // rect is reused here for the logo padding.
            rect.left = mWidgetRes.getInteger(R.integer.normal_logoPaddingLeft);
            rect.top = mWidgetRes.getInteger(R.integer.normal_logoPaddingTop);
            mLogoLayout.setPadding(rect.left, rect.top, 0, 0);

            // load background resources
            if (metrics.heightPixels >= metrics.widthPixels)
                mBackground.setBackgroundDrawable(mWidgetRes.getDrawable(33686403));
            else
                mBackground.setBackgroundDrawable(mWidgetRes.getDrawable(33686402));
        }
    }


    public void onScroll(HtcAbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Records the new scroll state in mScrollState, which StreamListView shares with its host
     * adapter, so the adapter can tell whether the list is moving.
     */
    public void onScrollStateChanged(HtcAbsListView view, int scrollState) {

        if (mListView == null || mListView.mScrollState == null) {
            return;
        }

        final int prevScrollState = mListView.mScrollState.getState();
        mListView.mScrollState.setState(scrollState);

        // leaving the fling state
        if (prevScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING && prevScrollState != scrollState) {
            // Leaving a fling redraws the list half a second later.
            mListView.postInvalidateDelayed(500L);
        }

        // scrolling has stopped
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mListView.mHostAdapter != null) {
            // On idle the host adapter is told to refresh its rows, and a garbage collection is
            // requested.
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListView.mHostAdapter.notifyDataSetChanged();
                }
            });
            System.gc();
        }
    }

    /**
     * Formats one stored sync time relative to the current time; updateDate swaps the stored time
     * so a single instance is reused.
     */
    private class MyDateTime {
        /**
         * Milliseconds in 24 hours, used for the day ranges below.
         */
        final static long aDay = 24*60*60*1000;
        Calendar syncDate = null;
        Calendar currDate = null;
        String mDateFormat = null;
        DateFormat mTimeFormat = null;
        HostActivity mHostActivity;

        public MyDateTime(HostActivity hostActivity, Date date) {

            mHostActivity = hostActivity;
            syncDate = Calendar.getInstance();
            syncDate.setTime(date);
        }

        /*
         * parse date format to depict date
         * rule is as follow:
         * 1) in same day: only show time
         * 2) on the previous day: show "yesterday" + time
         * 3) within the past week: show "EE" + time
         * 4) otherwise: show date + time
         */
        public CharSequence getTimeDate() {
            CharSequence datetimesum;
            // Read on every call, so a change to the system date format shows on the next refresh;
            // an empty value is replaced and written back to the system settings.
            mDateFormat = Settings.System.getString(mHostActivity.getContentResolver(), Settings.System.DATE_FORMAT);

            if (TextUtils.isEmpty(mDateFormat)) {// if empty, reset it to default value
                Log.d(LOG_TAG, "MyDateTime format empty");
                mDateFormat = "EE, MMM dd, yyyy";// default format Thu, Jun 24, 2010
                Settings.System.putString(mHostActivity.getContentResolver(), Settings.System.DATE_FORMAT, mDateFormat);
            }
            currDate = Calendar.getInstance();
            CharSequence day = android.text.format.DateFormat.format("EE", syncDate);
            mTimeFormat = android.text.format.DateFormat.getTimeFormat(mHostActivity);
            CharSequence time = mTimeFormat.format(syncDate.getTime());
            CharSequence date = android.text.format.DateFormat.format(mDateFormat, syncDate);
            // offset is the time already elapsed today. At 14:30:15.000 it is 14*3600000 +
            // 30*60000 + 15*1000 = 52,215,000 ms, so today_min is the start of the current day.
            long offset = currDate.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000 +
                    currDate.get(Calendar.MINUTE) * 60 * 1000 +
                    currDate.get(Calendar.SECOND) * 1000 +
                    currDate.get(Calendar.MILLISECOND);
            long today_min = currDate.getTimeInMillis() - offset;
            long sync_time = syncDate.getTimeInMillis();

            // With today_min at today's midnight: a sync at 09:00 today shows only the time, and
            // one at 23:00 yesterday shows yesterday plus the time. One three days ago shows the
            // weekday plus the time, and one ten days ago shows the full date plus the time.
            if (isToday(today_min, sync_time))
                datetimesum = time;
            else if (isYesterday(today_min, sync_time)) {
                String yesterday = mResContext.getResources().getString(R.string.yesterday);
                datetimesum = yesterday + ", " + time.toString();
            } else if (isWithinPastWeek(today_min, sync_time))
                datetimesum = day.toString() + ", " + time.toString();
            else
                datetimesum = date.toString() + " " + time.toString();

            return datetimesum;
        }

        /**
         * Each range is half-open, so a sync exactly at today_min counts as today and not as
         * yesterday.
         */
        private boolean isToday(long today_min, long sync_time) {
            return sync_time >= today_min && sync_time < (today_min + aDay);
        }
        private boolean isYesterday(long today_min, long sync_time) {
            return sync_time < today_min && sync_time >= (today_min - aDay);
        }
        /**
         * Checked only after isYesterday fails, so in practice it covers two to seven days back.
         */
        private boolean isWithinPastWeek(long today_min, long sync_time) {
            return sync_time < today_min && sync_time >= (today_min - 7 * aDay);
        }

        public void updateDate(Date date) {
            syncDate.setTime(date);
        }
    }

    /**
     * A list that merges several plugin adapters through one AmortizedHostAdapter;
     * mExteriorAdapters keeps them by account type so they can be found and removed.
     */
    private static final class StreamListView extends HtcListView {
        private boolean mNewShowScrollbar = false;
        private boolean mOldShowScrollbar = false;

        private Context mContext;
        private HostActivity mHostActivity;
        private View mHostView;
        private HostListAdapter mHostAdapter;
        private Map<String, ExteriorListAdapter> mExteriorAdapters;
        /**
         * Shared with mHostAdapter and updated by the outer onScrollStateChanged.
         */
        private HtcScrollState mScrollState;

        public StreamListView(Context context, HostActivity hostActivity, View hostView) {
            super(context);

            mContext = context;
            mHostActivity = hostActivity;
            mHostView = hostView;
            mHostAdapter = new AmortizedHostAdapter(mContext);
            mExteriorAdapters = new HashMap<String, ExteriorListAdapter>();

            mScrollState = new HtcScrollState();
            mHostAdapter.setScrollState(mScrollState);
            this.setFillEmpty(true);
            setAdapter(mHostAdapter);
            setDivider(mContext.getResources().getDrawable(33687053));
            //Disable the list selector
            setSelector(android.R.color.transparent);
            // Item clicks go to the host adapter, which is the AmortizedHostAdapter created above.
            setOnItemClickListener(new HtcAdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(HtcAdapterView<?> parent, View view, int position, long id) {
                    ((AmortizedHostAdapter)mHostAdapter).onListItemClick((HtcListView)parent, view, position, id);
                }
            });
            // Item long presses go to the host as a long press on the host view.
            setOnItemLongClickListener(new HtcAdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(HtcAdapterView<?> parent, View view, int position, long id) {

                    if (mHostActivity != null && mHostView != null) {
                        mHostActivity.onLongClick(mHostView);

                        return true;
                    }

                    return false;
                }
            });
        }

        private ExteriorListAdapter getExteriorAdapter(String accountType) {
            return mExteriorAdapters.get(accountType);
        }

        /**
         * Ignored once onDestroy has cleared mHostAdapter.
         */
        private void addExteriorAdapter(String accountType, ExteriorListAdapter adapter) {
            if (mHostAdapter != null) {
                mExteriorAdapters.put(accountType, adapter);
                mHostAdapter.addExteriorAdapter(adapter);
            }
        }

        /**
         * Unloads the adapter's data before detaching it from the host adapter.
         */
        private void removeExteriorAdapter(String accountType) {
            if (mHostAdapter != null) {
                ExteriorListAdapter adapter = mExteriorAdapters.remove(accountType);

                if (adapter != null) {
                    adapter.unloadData();
                    mHostAdapter.removeExteriorAdapter(adapter);
                }
            }
        }

        private void removeExteriorAdapters() {
            if (mHostAdapter != null) {
                Iterator<ExteriorListAdapter> iter = mExteriorAdapters.values().iterator();

                while (iter.hasNext()) {
                    ExteriorListAdapter adapter = iter.next();

                    if (adapter != null) {
                        adapter.unloadData();
                        mHostAdapter.removeExteriorAdapter(adapter);
                    }
                }
                setAdapter(mHostAdapter);
            }
        }

        /**
         * Clears references and unloads every adapter; destroyListLayout calls it.
         */
        private void onDestroy() {

            mContext = null;
            mHostActivity = null;
            mHostView = null;
            mScrollState = null;

            if (mHostAdapter != null) {
                mHostAdapter.setScrollState(null);
                removeExteriorAdapters();
                mHostAdapter = null;
            }
            setEmptyView(null);
            setOnItemClickListener(null);
            setOnItemLongClickListener(null);
        }

        /**
         * Enables the scrollbar only while the list moves, and calls setVerticalScrollBarEnabled
         * only when the state switches between idle and moving.
         */
        @Override
        public void onScrollStateChanged(HtcAbsListView view, int scrollState) {
            super.onScrollStateChanged(view, scrollState);
            // show the scrollbar only while scrolling
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
                mNewShowScrollbar = false;
            }else {
                mNewShowScrollbar = true;
            }
            if(mNewShowScrollbar != mOldShowScrollbar){
                mOldShowScrollbar = mNewShowScrollbar;
                setVerticalScrollBarEnabled(mNewShowScrollbar);
            }
        }
    }
}
