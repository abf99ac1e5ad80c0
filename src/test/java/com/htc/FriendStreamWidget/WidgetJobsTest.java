/*
 * Exercises the jobs both widgets share, going from FriendStreamGroupItem through the host that
 * HomeScreen builds. Most tests repeat the same steps for the large and then the small widget, so
 * one behaviour is checked on both. Screen qualifiers select layout sizes, Device sets network and
 * accounts, and Robolectric's shadows expose dialogs, toasts, started activities and sent
 * broadcasts. Some tests act before resume or between resume and pause to check what the widgets
 * do in those states.
 */
package com.htc.FriendStreamWidget;

import static com.htc.FriendStreamWidget.HomeScreen.NETWORK;
import static com.htc.FriendStreamWidget.HomeScreen.text;
import static com.htc.FriendStreamWidget.HomeScreen.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.htc.home.WidgetItemInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.device.Device;

import java.util.Arrays;

/** The jobs of both widgets, from FriendStreamGroupItem through the stand-in host. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {

    @Before
    public void setUp() {
        Device.setUp();
    }

    @Test
    public void catalogueListsLargeThenSmallWithNewViews() {
        FriendStreamGroupItem group = new FriendStreamGroupItem();
        // Sub-items come large first, then small; HomeScreen and the span checks rely on this
        // order.
        WidgetItemInterface[] items = group.listSubItems();
        assertTrue(items[0] instanceof FriendStreamWidgetItem);
        assertTrue(items[1] instanceof FriendStreamSmallWidgetItem);
        assertEquals("FriendStreamGroupItem", group.getName());
        assertEquals("Social stream", RuntimeEnvironment.getApplication().getString(group.getTextResource()));
        assertEquals(R.drawable.preview_friendstream_small, items[1].getIconResource());
        assertEquals(R.string.friendstream_item, items[0].getTextResource());
        assertTrue(items[0].createWidgetView() instanceof FriendStreamWidgetView);
        // Each call builds a new view, so two placements never share one.
        assertFalse(items[1].createWidgetView() == items[1].createWidgetView());
        // The group itself has no view; only its sub-items do.
        assertNull(group.createWidgetView());
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp-mdpi")
    public void placedOnHvgaWithSpansSizesAndLoadingText() {
        HomeScreen screen = new HomeScreen();
        assertEquals(Arrays.asList(4, 4, 4, 2), Arrays.asList(screen.widgets.get(0).getSpanX(),
                screen.widgets.get(0).getSpanY(), screen.widgets.get(1).getSpanX(), screen.widgets.get(1).getSpanY()));
        // Before resume the bar is blank and the empty view reads "Loading...".
        assertEquals("", text(screen.large, R.id.refreshTime).trim());
        assertEquals("Loading...", text(screen.large, R.id.empty));
        assertEquals(300, screen.large.findViewById(R.id.main_layout).getLayoutParams().height);
        assertEquals(150, screen.small.findViewById(R.id.main_layout).getLayoutParams().height);
        assertEquals(6, ((FrameLayout.LayoutParams) screen.large.findViewById(R.id.main_layout).getLayoutParams()).topMargin);
        assertEquals(8, screen.small.findViewById(R.id.edit_layout).getPaddingLeft());

        screen.resume();
        screen.large.findViewById(R.id.input_field).requestFocus();
        HomeScreen.run();
        assertEquals(View.VISIBLE, screen.large.findViewById(R.id.update_btn).getVisibility());
        View bar = screen.large.findViewById(R.id.refresh_delegate);
        // Even with the input expanded, the list keeps some height and the refresh bar ends within
        // the 300 fixed height.
        assertTrue(screen.large.findViewById(R.id.list_panel).getHeight() > 0);
        assertTrue(bar.getHeight() > 0 && bar.getBottom() <= 300);
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp-mdpi")
    public void otherScreensKeepTheLayoutSizes() {
        HomeScreen screen = new HomeScreen();
        // Other screen sizes leave the layout's WRAP_CONTENT heights untouched.
        assertEquals(FrameLayout.LayoutParams.WRAP_CONTENT, screen.large.findViewById(R.id.main_layout).getLayoutParams().height);
        assertEquals(FrameLayout.LayoutParams.WRAP_CONTENT, screen.small.findViewById(R.id.main_layout).getLayoutParams().height);
    }

    @Test
    public void resumeGathersAccountsAndPauseStopsAPendingResume() {
        new PreferenceManager(RuntimeEnvironment.getApplication()).setPluginComposable(NETWORK, true);
        HomeScreen screen = new HomeScreen();
        // Pausing straight after resume, before any queued work runs, cancels the pending resume,
        // so the empty view stays at "Loading...".
        screen.controller.resume();
        screen.controller.pause();
        HomeScreen.run();
        assertEquals("Loading...", text(screen.large, R.id.empty));
        type(screen.small, "hi");
        // Typing still enables Update here, because composability was saved before the screen was
        // built.
        assertTrue(screen.small.findViewById(R.id.update_btn).isEnabled());

        screen.resume();
        assertEquals("No updates yet.", text(screen.large, R.id.empty));
        // After a full resume the list uses R.id.empty as its empty view.
        assertSame(screen.list().getEmptyView(), screen.large.findViewById(R.id.empty));
        type(screen.large, "hi");
        assertTrue(screen.large.findViewById(R.id.update_btn).isEnabled());
    }

    @Test
    public void typingCountsDownAndEnablesUpdateFor1To140Characters() {
        HomeScreen screen = new HomeScreen().resume();
        for (View widget : Arrays.asList(screen.large, screen.small)) {
            TextView counter = widget.findViewById(R.id.remainingWords);
            View update = widget.findViewById(R.id.update_btn);
            // The normal counter colour, captured before typing so it can be compared after 140
            // characters.
            int grey = counter.getCurrentTextColor();
            assertFalse(update.isEnabled());
            type(widget, "a");
            // The counter shows 140 minus the length: 1 character gives 139, 140 gives 0 and still
            // enables Update, 141 gives -1 in red and disables it.
            assertEquals("139", counter.getText().toString());
            assertTrue(update.isEnabled());
            type(widget, "a".repeat(140));
            assertEquals("0", counter.getText().toString());
            assertTrue(update.isEnabled());
            assertEquals(grey, counter.getCurrentTextColor());
            type(widget, "a".repeat(141));
            assertEquals("-1", counter.getText().toString());
            assertEquals(Color.RED, counter.getCurrentTextColor());
            assertFalse(update.isEnabled());
            type(widget, "");
            assertFalse(update.isEnabled());
        }
        // With NETWORK not composable there is no account to post to, so Update stays off whatever
        // the length.
        new PreferenceManager(screen.app).setPluginComposable(NETWORK, false);
        type(screen.large, "a");
        type(screen.small, "a");
        assertFalse(screen.large.findViewById(R.id.update_btn).isEnabled());
        assertFalse(screen.small.findViewById(R.id.update_btn).isEnabled());
    }

    @Test
    public void postingSendsTheTextToEachComposableAccount() {
        HomeScreen screen = new HomeScreen().resume();
        // Without a network, posting shows a toast and keeps the typed text.
        Device.setNetwork(null);
        type(screen.small, "kept");
        screen.small.findViewById(R.id.update_btn).performClick();
        assertEquals("No network connection. Try again later.", ShadowToast.getTextOfLatestToast());
        assertEquals("kept", text(screen.small, R.id.input_field));

        Device.setNetwork(NetworkInfo.State.CONNECTED);
        for (View widget : Arrays.asList(screen.large, screen.small)) {
            // The widget id makes each post's text distinct, so the first COMPOSE_MESSAGE can be
            // tied to the large widget.
            type(widget, "post from " + widget.getId());
            widget.findViewById(R.id.update_btn).performClick();
            assertEquals("Sending Social network...", ShadowToast.getTextOfLatestToast());
            assertEquals("", text(widget, R.id.input_field));
            HomeScreen.run();
        }
        // One broadcast per post, addressed to ComposeReceiver; since the plug-in is left
        // registered, both posts end up as list rows, and the keyboard is hidden afterwards.
        assertEquals(2, screen.sent("com.htc.friendstream.intent.action.COMPOSE_MESSAGE").size());
        Intent post = screen.sent("com.htc.friendstream.intent.action.COMPOSE_MESSAGE").get(0);
        assertEquals("com.example.socialnet.ComposeReceiver", post.getComponent().getClassName());
        assertEquals("post from " + screen.large.getId(), post.getStringExtra("com.htc.friendstream.intent.EXTRA_MESSAGE"));
        assertEquals(2, screen.list().getAdapter().getCount());
        assertFalse(shadowOf(screen.app.getSystemService(android.view.inputmethod.InputMethodManager.class)).isSoftInputVisible());
    }

    @Test
    public void servicesDialogSavesOnDoneAndDropsOnCancel() {
        HomeScreen screen = new HomeScreen().resume();
        PreferenceManager prefs = new PreferenceManager(screen.app);
        for (View widget : Arrays.asList(screen.large, screen.small)) {
            type(widget, "text");
            widget.findViewById(R.id.select_service).performClick();
            HomeScreen.run();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Update status to", shadowOf(dialog).getTitle().toString());
            assertEquals("Social network", shadowOf(dialog).getItems()[0].toString());
            // Ticking the item and then Cancel drops the change, so NETWORK stays composable.
            shadowOf(dialog).clickOnItem(0);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            HomeScreen.run();
            assertTrue(prefs.getPluginComposable(NETWORK, false));

            widget.findViewById(R.id.select_service).performClick();
            HomeScreen.run();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The dialog opens with the saved choice already checked.
            assertTrue(dialog.getListView().isItemChecked(0));
            shadowOf(dialog).clickOnItem(0);
            // Unticking and Done saves false, which disables Update even though text is present.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            HomeScreen.run();
            assertFalse(prefs.getPluginComposable(NETWORK, true));
            assertFalse(widget.findViewById(R.id.update_btn).isEnabled());

            widget.findViewById(R.id.select_service).performClick();
            HomeScreen.run();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Ticking again and Done restores the setting and enables Update.
            shadowOf(dialog).clickOnItem(0);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            HomeScreen.run();
            assertTrue(prefs.getPluginComposable(NETWORK, false));
            assertTrue(widget.findViewById(R.id.update_btn).isEnabled());
        }
    }

    @Test
    public void withNoAccountTheLoginDialogOpensTheAccountsPage() {
        // Accounts are removed before the screen is built, so resume finds no login and the
        // service button shows a login dialog instead of the picker.
        shadowOf(android.accounts.AccountManager.get(RuntimeEnvironment.getApplication())).removeAllAccounts();
        HomeScreen screen = new HomeScreen().resume();
        for (View widget : Arrays.asList(screen.large, screen.small)) {
            widget.findViewById(R.id.select_service).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Social stream", shadowOf(dialog).getTitle().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            HomeScreen.run();
            Intent settings = shadowOf(screen.host).getNextStartedActivity();
            assertEquals("com.htc.friendstream.SettingsActivity", settings.getComponent().getClassName());
            assertEquals("prefscreen_accounts", settings.getStringExtra("com.htc.friendstream.intent.EXTRA_SETTINGS_PAGE"));
        }
    }

    @Test
    public void logoOpensTheCompanionApp() {
        HomeScreen screen = new HomeScreen().resume();
        for (View widget : Arrays.asList(screen.large, screen.small)) {
            widget.findViewById(R.id.open_friendstream).performClick();
            assertEquals("com.htc.friendstream.FriendStream",
                    shadowOf(screen.host).getNextStartedActivity().getComponent().getClassName());
        }
        // Once the companion package is gone, tapping the logo starts nothing.
        shadowOf(screen.app.getPackageManager()).deletePackage("com.htc.friendstream");
        screen.small.findViewById(R.id.open_friendstream).performClick();
        assertNull(shadowOf(screen.host).getNextStartedActivity());
    }

    @Test
    public void longPressOnAnyPartAsksTheHostForTheWholeWidget() {
        HomeScreen screen = new HomeScreen().resume();
        for (View widget : Arrays.asList(screen.large, screen.small)) {
            for (int id : new int[] {R.id.open_friendstream, R.id.update_btn, R.id.select_service, R.id.widget_frame}) {
                // Cleared before each press so a value left from an earlier press cannot satisfy
                // the assertion.
                screen.host.mLongClicked = null;
                widget.findViewById(id).performLongClick();
                // Every part reports widget_frame, while the refresh bar below reports the large
                // view itself.
                assertSame(widget.findViewById(R.id.widget_frame), screen.host.mLongClicked);
            }
        }
        screen.host.mLongClicked = null;
        screen.large.findViewById(R.id.refreshTime).performLongClick();
        assertSame(screen.large, screen.host.mLongClicked);
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp-mdpi")
    public void rotationRelaysOutAndRemovalOrDestroyLetsGo() {
        HomeScreen screen = new HomeScreen().resume();
        View background = screen.large.findViewById(R.id.bg_view);
        // The configuration change is passed to the host by hand, which must redraw the background
        // for the new orientation.
        RuntimeEnvironment.setQualifiers("+land");
        screen.host.onConfigurationChanged(screen.app.getResources().getConfiguration());
        assertEquals(0xff302820, ((android.graphics.drawable.BitmapDrawable) background.getBackground()).getBitmap().getPixel(0, 0));
        RuntimeEnvironment.setQualifiers("+port");
        screen.host.onConfigurationChanged(screen.app.getResources().getConfiguration());
        assertEquals(0xff202830, ((android.graphics.drawable.BitmapDrawable) background.getBackground()).getBitmap().getPixel(0, 0));

        // Removing the large widget unregisters the keyboard-state receiver and clears its Update
        // listener; the small one keeps its listeners until the activity is destroyed.
        screen.host.remove(screen.widgets.get(0));
        assertFalse(shadowOf(screen.app).hasReceiverForIntent(new Intent("HTC_IME_CURRENT_STATE")));
        assertFalse(screen.large.findViewById(R.id.update_btn).hasOnClickListeners());
        screen.controller.pause().stop().destroy();
        assertFalse(screen.small.findViewById(R.id.update_btn).hasOnClickListeners());
    }
}
