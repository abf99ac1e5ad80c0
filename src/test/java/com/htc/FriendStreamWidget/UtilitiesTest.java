/*
 * Checks Utilities and PreferenceManager directly on the application context, without a host.
 * receiver builds a ResolveInfo for extra compose receivers, optionally carrying the account-type
 * metadata, which is then registered with the package manager. Device.setUp provides the installed
 * packages, the NETWORK account, its name and the connected network the assertions rely on.
 */
package com.htc.FriendStreamWidget;

import static com.htc.FriendStreamWidget.HomeScreen.NETWORK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.NetworkInfo;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.device.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The public calls of Utilities and PreferenceManager, on the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Device.setUp();
    }

    /**
     * With no account type the metaData bundle is left null entirely, so code reading metadata
     * must cope with a missing bundle.
     */
    private static ResolveInfo receiver(String name, String accountType) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "some.receiver";
        info.activityInfo.name = name;
        info.activityInfo.nonLocalizedLabel = name;
        if (accountType != null) {
            info.activityInfo.metaData = new Bundle();
            info.activityInfo.metaData.putString("com.htc.friendstream.intent.metadata.ACCOUNT_TYPE", accountType);
        }
        return info;
    }

    @Test
    public void pluginAccountsMergeReceiversAndStreamsOfOneType() {
        Intent compose = new Intent("com.htc.friendstream.intent.action.COMPOSE_MESSAGE");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(compose, receiver("NoMeta", null));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(compose, receiver("Other", "other.type"));
        Map<String, Utilities.AccountInfo> accounts = Utilities.getPluginAccounts(app);
        // The receiver without metadata is dropped; the one for other.type and the NETWORK plug-in
        // give 2 entries.
        assertEquals(2, accounts.size());

        Utilities.AccountInfo network = accounts.get(NETWORK);
        assertEquals("Social network", network.label);
        // name comes from the logged-in account of that type; other.type has no account, so its
        // name is null.
        assertEquals(Device.ACCOUNT_NAME, network.name);
        assertTrue(network.supportsInput && network.supportsStream);
        assertEquals(NETWORK, network.plugin.component_name.getPackageName());

        Utilities.AccountInfo other = accounts.get("other.type");
        // The entry's label falls back to the receiver label "Other", while getAccountLabel still
        // returns null for that type.
        assertEquals("Other", other.label);
        assertNull(other.name);
        assertFalse(other.supportsStream);

        assertEquals("Social network", Utilities.getAccountLabel(app, NETWORK));
        assertNull(Utilities.getAccountLabel(app, "other.type"));
    }

    @Test
    public void loginStatesFollowTheAccountManager() {
        Map<String, Utilities.AccountInfo> accounts = Utilities.getPluginAccounts(app);
        shadowOf(AccountManager.get(app)).removeAllAccounts();
        // updateLoginStates edits the map's entries in place: name clears when the account goes
        // and returns when one is added.
        Utilities.updateLoginStates(app, accounts);
        assertNull(accounts.get(NETWORK).name);
        shadowOf(AccountManager.get(app)).addAccount(new Account("again", NETWORK));
        Utilities.updateLoginStates(app, accounts);
        assertEquals("again", accounts.get(NETWORK).name);
    }

    @Test
    public void filterKeepsOnlyLoggedInPluginsWithAnAccountType() {
        List<ResolveInfo> plugins = new ArrayList<ResolveInfo>(Arrays.asList(
                receiver("NoMeta", null), receiver("LoggedOut", "other.type"), receiver("LoggedIn", NETWORK)));
        // The list is filtered in place, keeping only receivers that have a type and a logged-in
        // account.
        Utilities.filterLoggedInPlugins(app, plugins);
        assertEquals(1, plugins.size());
        assertEquals("LoggedIn", plugins.get(0).activityInfo.name);
    }

    @Test
    public void packagesAndNetworkAreReported() {
        assertTrue(Utilities.isPackageAvailable(app, "com.htc.friendstream"));
        assertFalse(Utilities.isPackageAvailable(app, "not.installed"));
        // An empty package name is reported as unavailable.
        assertFalse(Utilities.isPackageAvailable(app, ""));

        assertTrue(Utilities.isNetworkAvailable(app));
        // Only a connected network counts: connecting and no network both report false.
        Device.setNetwork(NetworkInfo.State.CONNECTING);
        assertFalse(Utilities.isNetworkAvailable(app));
        Device.setNetwork(null);
        assertFalse(Utilities.isNetworkAvailable(app));
    }

    @Test
    public void resolutionIsNamedInBothOrientations() {
        // Width and height may come in either order, as 400x240 shows; sizes not listed give
        // "UNKNOW", spelled as returned.
        assertEquals("QVGA", Utilities.getResolution(240, 320));
        assertEquals("WQVGA", Utilities.getResolution(400, 240));
        assertEquals("HVGA", Utilities.getResolution(320, 480));
        assertEquals("WVGA", Utilities.getResolution(800, 480));
        assertEquals("UNKNOW", Utilities.getResolution(320, 320));
    }

    @Test
    public void preferencesDefaultWhenUnsetAndRoundTripThroughTheProvider() {
        PreferenceManager prefs = new PreferenceManager(app);
        // Unset values return the caller's default.
        assertEquals(-1, prefs.getPreviousSyncTime(-1));
        assertTrue(prefs.getPluginComposable(NETWORK, true));
        assertFalse(prefs.getPluginDisplayable(NETWORK, false));

        // The sync time exceeds int range, so this checks it is kept as a full long.
        prefs.setPreviousSyncTime(1234567890123L);
        prefs.setPluginComposable(NETWORK, false);
        prefs.setPluginDisplayable(NETWORK, true);
        // A value written for the empty type is not read back: the default false is returned
        // below.
        prefs.setPluginDisplayable("", true);
        assertEquals(1234567890123L, prefs.getPreviousSyncTime(-1));
        assertFalse(prefs.getPluginComposable(NETWORK, true));
        assertTrue(prefs.getPluginDisplayable(NETWORK, false));
        // A type never written still gives the default, independent of other types' values.
        assertFalse(prefs.getPluginComposable("other.type", false));
        assertFalse(prefs.getPluginDisplayable("", false));
    }
}
