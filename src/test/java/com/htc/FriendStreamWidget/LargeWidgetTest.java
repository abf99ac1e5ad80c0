/*
 * Drives the large widget's own jobs through HomeScreen, each test starting from a fresh
 * Device.setUp. Several tests silence the plug-in and send its response broadcasts by hand,
 * carrying TYPE set to NETWORK with a TOKEN or RESULT extra, so only those controlled answers
 * count. The saved sync time is read back through PreferenceManager, with -1 as the default that
 * means unset, and compared with the refresh bar. Expected times are built with the platform time
 * format, so the assertions follow the device's locale and clock setting.
 */
package com.htc.FriendStreamWidget;

import static com.htc.FriendStreamWidget.HomeScreen.NETWORK;
import static com.htc.FriendStreamWidget.HomeScreen.text;
import static com.htc.FriendStreamWidget.HomeScreen.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;

import com.example.socialnet.StreamAdapter;
import com.htc.widget.HtcAbsListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.device.Device;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** The jobs only the large widget does: refresh, responses, the input field and the stream list. */
@RunWith(RobolectricTestRunner.class)
public class LargeWidgetTest {

    /**
     * Action and extra keys of the sync exchange between widget and plug-in; the receiving code
     * must use exactly these strings.
     */
    private static final String SYNC_RESPONSE = "com.htc.friendstream.intent.action.SYNC_STREAM_RESPONSE";
    private static final String TOKEN = "com.htc.friendstream.intent.EXTRA_RELOAD_TOKEN";
    private static final String RESULT = "com.htc.friendstream.intent.EXTRA_RESULT";
    private static final String TYPE = "com.htc.friendstream.intent.EXTRA_ACCOUNT_TYPE";

    @Before
    public void setUp() {
        Device.setUp();
    }

    private static String refreshBar(HomeScreen screen) {
        // Trimmed so padding around the bar text does not affect comparisons.
        return text(screen.large, R.id.refreshTime).trim();
    }

    private static String time(Calendar when) {
        // Uses the application's time format, the same one the bar is expected to show, so 12- or
        // 24-hour settings cannot break the comparison.
        return android.text.format.DateFormat.getTimeFormat(RuntimeEnvironment.getApplication()).format(when.getTime());
    }

    @Test
    public void refreshSyncsEachStreamAndShowsTheTime() {
        HomeScreen screen = new HomeScreen().resume();
        screen.large.findViewById(R.id.refreshTime).performClick();
        // Runs only the first queued main-looper task, so the bar reads "Updating..." before the
        // plug-in's answer is processed.
        shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        assertEquals("Updating...", refreshBar(screen));
        Intent sync = screen.sent("com.htc.friendstream.intent.action.SYNC_STREAM").get(0);
        assertTrue(sync.hasExtra(TOKEN));
        HomeScreen.run();
        // The saved time must also be stored under "Previous Sync Time" in the
        // "FriendStreamWidgetView" preferences; renaming either breaks this test.
        long saved = new PreferenceManager(screen.app).getPreviousSyncTime(-1);
        assertNotEquals(-1, saved);
        assertEquals(saved, screen.app.getSharedPreferences("FriendStreamWidgetView", 0).getLong("Previous Sync Time", -1));
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(saved);
        assertEquals(time(now), refreshBar(screen));
    }

    @Test
    public void syncResponsesCountWithTheRightTokenOrATrueResult() {
        HomeScreen screen = new HomeScreen().resume();
        screen.silencePlugin();
        screen.large.findViewById(R.id.refreshTime).performClick();
        // getIntExtra falls back to 0, so a missing token here would show up as a mismatch below.
        int token = screen.sent("com.htc.friendstream.intent.action.SYNC_STREAM").get(0).getIntExtra(TOKEN, 0);
        PreferenceManager prefs = new PreferenceManager(screen.app);

        // A token one above the sent one and a response without any token both must be ignored:
        // the time stays -1 and the bar keeps "Updating...".
        screen.app.sendBroadcast(new Intent(SYNC_RESPONSE).putExtra(TYPE, NETWORK).putExtra(TOKEN, token + 1));
        screen.app.sendBroadcast(new Intent(SYNC_RESPONSE).putExtra(TYPE, NETWORK));
        HomeScreen.run();
        assertEquals(-1, prefs.getPreviousSyncTime(-1));
        assertEquals("Updating...", refreshBar(screen));

        // Only the matching token ends the refresh and stores a time.
        screen.app.sendBroadcast(new Intent(SYNC_RESPONSE).putExtra(TYPE, NETWORK).putExtra(TOKEN, token));
        HomeScreen.run();
        assertNotEquals(-1, prefs.getPreviousSyncTime(-1));
        assertNotEquals("Updating...", refreshBar(screen));

        // Reset to -1 so the next assertion proves a RESULT of true alone, with no token, also
        // records a sync time.
        prefs.setPreviousSyncTime(-1);
        screen.app.sendBroadcast(new Intent(SYNC_RESPONSE).putExtra(TYPE, NETWORK).putExtra(RESULT, true));
        HomeScreen.run();
        assertNotEquals(-1, prefs.getPreviousSyncTime(-1));
    }

    @Test
    public void syncTimeReadsTodayYesterdayWeekdayOrDate() {
        HomeScreen screen = new HomeScreen().resume();
        // With no network, a refresh click sends no sync and only redraws the bar from the saved
        // time; the last assertion checks no SYNC_STREAM went out.
        Device.setNetwork(null);
        PreferenceManager prefs = new PreferenceManager(screen.app);
        Calendar when = Calendar.getInstance();
        // Fixed at 00:01 so the clock part is the same on every day tried and no subtraction lands
        // on a daylight-saving boundary at midnight.
        when.set(Calendar.HOUR_OF_DAY, 0);
        when.set(Calendar.MINUTE, 1);
        String[] expected = new String[4];
        long[] times = new long[4];
        for (int days = 0; days < 4; days++) {
            times[days] = when.getTimeInMillis();
            expected[days] = days == 0 ? time(when)
                    : days == 1 ? "Yesterday, " + time(when)
                    : days == 2 ? new SimpleDateFormat("EE", Locale.getDefault()).format(when.getTime()) + ", " + time(when)
                    : new SimpleDateFormat("EE, MMM dd, yyyy", Locale.getDefault()).format(when.getTime()) + " " + time(when);
            // Steps back 1, then 5, then 7 days, giving today, yesterday, six days ago (weekday
            // form) and thirteen days ago (full date form).
            when.add(Calendar.DAY_OF_MONTH, days == 1 ? -5 : days == 2 ? -7 : -1);
        }
        for (int i = 0; i < 4; i++) {
            prefs.setPreviousSyncTime(times[i]);
            screen.large.findViewById(R.id.refreshTime).performClick();
            HomeScreen.run();
            assertEquals(expected[i], refreshBar(screen));
        }
        assertTrue(screen.sent("com.htc.friendstream.intent.action.SYNC_STREAM").isEmpty());
    }

    @Test
    public void composeResponsesReachTheirAccountsAdapterOnly() {
        HomeScreen screen = new HomeScreen().resume();
        screen.silencePlugin();
        // A stored post waits in the NETWORK preferences; responses with an unknown type or no
        // type must not reload the list, so it stays at 0 rows until the NETWORK response arrives.
        screen.app.getSharedPreferences(NETWORK, 0).edit().putString("posts", "[\"elsewhere\"]").commit();
        String response = "com.htc.friendstream.intent.action.COMPOSE_MESSAGE_RESPONSE";
        screen.app.sendBroadcast(new Intent(response).putExtra(TYPE, "unknown.type"));
        screen.app.sendBroadcast(new Intent(response));
        HomeScreen.run();
        assertEquals(0, screen.list().getAdapter().getCount());
        screen.app.sendBroadcast(new Intent(response).putExtra(TYPE, NETWORK));
        HomeScreen.run();
        assertEquals("elsewhere", screen.list().getAdapter().getItem(0));
    }

    @Test
    public void focusExpandsTheFieldAndLosingItOrTheKeyboardShrinksItWhenEmpty() {
        HomeScreen screen = new HomeScreen().resume();
        EditText input = screen.large.findViewById(R.id.input_field);
        View update = screen.large.findViewById(R.id.update_btn);
        input.requestFocus();
        HomeScreen.run();
        assertEquals(View.VISIBLE, update.getVisibility());
        assertEquals(View.VISIBLE, screen.large.findViewById(R.id.select_service).getVisibility());
        assertEquals(View.VISIBLE, screen.large.findViewById(R.id.remainingWords).getVisibility());
        // Focus expands the field to 3 lines; collapsing returns it to 1.
        assertEquals(3, input.getMaxLines());

        type(screen.large, "draft");
        // The keyboard hiding while text remains keeps the field expanded.
        screen.app.sendBroadcast(new Intent("HTC_IME_CURRENT_STATE").putExtra("SIP_VISIBLE", false));
        HomeScreen.run();
        assertEquals(View.VISIBLE, update.getVisibility());
        type(screen.large, "");
        // Shown-then-hidden with an empty field is what collapses it; the shown state alone
        // changes nothing.
        screen.app.sendBroadcast(new Intent("HTC_IME_CURRENT_STATE").putExtra("SIP_VISIBLE", true));
        HomeScreen.run();
        assertEquals(View.VISIBLE, update.getVisibility());
        screen.app.sendBroadcast(new Intent("HTC_IME_CURRENT_STATE").putExtra("SIP_VISIBLE", false));
        HomeScreen.run();
        assertEquals(View.GONE, update.getVisibility());
        assertEquals(1, input.getMaxLines());

        // Focus and then losing it with an empty field also leaves it collapsed.
        input.requestFocus();
        HomeScreen.run();
        input.clearFocus();
        HomeScreen.run();
        assertEquals(View.GONE, update.getVisibility());
    }

    @Test
    public void streamListShowsRowsTakesTapsTracksScrollAndPassesItsBroadcasts() {
        HomeScreen screen = new HomeScreen().resume();
        // Writes two posts and announces the change, so the adapter reloads; row order follows the
        // stored array.
        screen.app.getSharedPreferences(NETWORK, 0).edit().putString("posts", "[\"first\",\"second\"]").commit();
        screen.app.sendBroadcast(new Intent(StreamAdapter.ACTION_STREAM_CHANGED));
        HomeScreen.run();
        AbsListView list = screen.list();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("second", list.getAdapter().getItem(1));

        // Tapping a row starts an activity carrying that row's text as EXTRA_TEXT.
        shadowOf(list).performItemClick(1);
        Intent opened = shadowOf(screen.host).getNextStartedActivity();
        assertEquals("second", opened.getStringExtra(Intent.EXTRA_TEXT));

        HtcAbsListView htcList = (HtcAbsListView) list;
        // A one-element array lets the anonymous observer count data-set changes.
        final int[] refreshed = {0};
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshed[0]++;
            }
        });
        // State 2 is a fling: the scroll bar shows and no refresh happens during it; returning to
        // 0 (idle) hides the bar and notifies exactly one change.
        htcList.onScrollStateChanged(htcList, 2);
        assertTrue(list.isVerticalScrollBarEnabled());
        HomeScreen.run();
        assertEquals(0, refreshed[0]);
        htcList.onScrollStateChanged(htcList, 0);
        assertFalse(list.isVerticalScrollBarEnabled());
        HomeScreen.run();
        assertEquals(1, refreshed[0]);
    }

    @Test
    public void emptyViewTellsNotLoggedInPluginsDisabledOrEmpty() {
        HomeScreen screen = new HomeScreen().resume();
        // With an account logged in and the plug-in displayable, the empty view reads "No updates
        // yet.".
        assertEquals("No updates yet.", text(screen.large, R.id.empty));

        new PreferenceManager(screen.app).setPluginDisplayable(NETWORK, false);
        // Pause and resume make the widget gather accounts and settings again, which picks the
        // empty-view message.
        screen.controller.pause().resume();
        HomeScreen.run();
        assertEquals("Updates from all your services are turned off.\nTap here to choose which updates to show.",
                text(screen.large, R.id.empty));
        screen.large.findViewById(R.id.empty).performClick();
        assertEquals("prefscreen_showupdates", shadowOf(screen.host).getNextStartedActivity()
                .getStringExtra("com.htc.friendstream.intent.EXTRA_SETTINGS_PAGE"));

        // The plug-in is still not displayable here, yet the not-logged-in message wins, so that
        // check comes first; each message opens a different settings page when tapped.
        shadowOf(AccountManager.get(screen.app)).removeAllAccounts();
        screen.controller.pause().resume();
        HomeScreen.run();
        assertEquals("You are not logged in to any social network.\nTap here to log in.", text(screen.large, R.id.empty));
        screen.large.findViewById(R.id.empty).performClick();
        assertEquals("prefscreen_accounts", shadowOf(screen.host).getNextStartedActivity()
                .getStringExtra("com.htc.friendstream.intent.EXTRA_SETTINGS_PAGE"));
        assertEquals(0, screen.list().getAdapter().getCount());
    }
}
