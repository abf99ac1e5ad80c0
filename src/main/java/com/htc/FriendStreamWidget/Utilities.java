package com.htc.FriendStreamWidget;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.htc.opensense.plugin.Plugin;
import com.htc.opensense.plugin.PluginRegistryHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Provides miscellaneous utility methods.
 */
public class Utilities implements Constants {

    private static final String LOG_TAG = "Utilities";

    /**
     * Holds what is known about one account type. The maps built here keep one instance per type
     * string.
     */
    public static final class AccountInfo implements Comparable<AccountInfo> {

        /** the label of this account type */
        String label;

        /** the account type */
        String type;

        /** the name of an account of this type, if known */
        String name;

        /** whether this service supports input */
        boolean supportsInput = false;

        /** whether this service supports stream */
        boolean supportsStream = false;

        /** if this service supports input, info about it */
        ResolveInfo infoInput;

        /** if this service supports stream, info about it */
        Plugin plugin;

        public AccountInfo(String label, String type, String name) {
            this.label = label;
            this.type = type;
            this.name = name;
        }

        /**
         * Empty and null fields both print as "null". The type is printed before the label.
         */
        public String toString() {
            return String.format("AccountInfo(%s, %s, %s, %b, %b)",
                    !TextUtils.isEmpty(type) ? type : "null", !TextUtils
                            .isEmpty(label) ? label : "null",
                    !TextUtils.isEmpty(name) ? name : "null", supportsInput,
                    supportsStream);
        }

        @Override
        public int compareTo(AccountInfo another) {
            // A null label on either side compares equal to anything, so sorting leaves such
            // entries where they fall relative to their neighbours.
            return (null == label || null == another.label) ? 0
                    : label.compareTo(another.label);
        }
    }

    /**
     * Gets the known plugin accounts.
     * 
     * @param context The application context
     * @return a map of account type to the info about that account type
     */
    public static final Map<String, AccountInfo> getPluginAccounts(
            Context context) {
        Map<String, AccountInfo> accounts = new HashMap<String, AccountInfo>();

        // get the plugins which support composing messages
        PackageManager pkgMgr = context.getPackageManager();
        // Compose receivers are gathered first so that a plugin of the same type later adds stream
        // support to that entry instead of replacing it.
        final Intent intent = new Intent(
                ACTION_PLUGIN_COMPOSE_MESSAGE);
        List<ResolveInfo> infos = pkgMgr.queryBroadcastReceivers(intent,
                PackageManager.MATCH_DEFAULT_ONLY
                        | PackageManager.GET_META_DATA);
        for (ResolveInfo info : infos) {
            Bundle meta = info.activityInfo.metaData;
            // Receivers without metadata or without an account type cannot be keyed, so they are
            // skipped.
            if (null == meta) {
                continue;
            }

            String type = meta.getString(METADATA_PLUGIN_ACCOUNT_TYPE);
            if (TextUtils.isEmpty(type)) {
                continue;
            }

            String title = info.activityInfo.loadLabel(pkgMgr).toString();
            AccountInfo ai = new AccountInfo(title, type, null);
            ai.supportsInput = true;
            ai.infoInput = info;
            // If two receivers declare the same type, the later one overwrites the earlier.
            accounts.put(type, ai);
        }

        // merge with plugins
        Plugin plugins[] = PluginRegistryHelper.getPlugins(context,
                FEATURE_NAME_FRIENDSTREAM_ADAPTER);
        for (Plugin plugin : plugins) {
            String type = null;
            // For plugins, the account type is the package name of the plugin's component.
            if (null != plugin.component_name) {
                type = plugin.component_name.getPackageName();
            }
            if (TextUtils.isEmpty(type)) {
                continue;
            }

            String title = getAccountLabel(context, type);
            if (TextUtils.isEmpty(title)) {
                // When no authenticator supplies a label, the type string itself is shown.
                title = type;
            }

            AccountInfo ai = accounts.get(type);

            // An existing entry keeps the receiver's label and input info and only gains stream
            // support.
            if (null == ai) {
                ai = new AccountInfo(title, type, null);
            }
            ai.supportsStream = true;
            ai.plugin = plugin;
            accounts.put(type, ai);
        }

        // Names are filled in only after both sources are merged, so every entry gets its login
        // state.
        updateLoginStates(context, accounts);

        return accounts;
    }

    /**
     * Sets each entry's name to its first account of that type, or null when none exists, so a
     * stale name from an earlier call is cleared. An empty map skips the account manager entirely.
     */
    public static final void updateLoginStates(Context context,
            Map<String, AccountInfo> accounts) {
        // take the account name from the account manager
        if (accounts.size() > 0) {
            AccountManager am = AccountManager.get(context);
            for (String type : accounts.keySet()) {
                Account[] as = am.getAccountsByType(type);
                AccountInfo ai = accounts.get(type);
                if (as.length > 0) {
                    ai.name = as[0].name;
                } else {
                    ai.name = null;
                }
            }
        }
    }

    /**
     * Creates a map of account_type->AuthenticatorDescription for all of the
     * account types installed in the system.
     * 
     * @param authenticators the system list of authenticators for all account types
     * 
     * @return a map of strings to authenticator descriptions
     */
    private static final Map<String, AuthenticatorDescription> mapifyAuthenticatorDescriptions(
            AuthenticatorDescription[] authenticators) {
        Map<String, AuthenticatorDescription> map = new HashMap<String, AuthenticatorDescription>();
        for (AuthenticatorDescription ad : authenticators) {
            // If two authenticators declare the same type, the last one wins.
            map.put(ad.type, ad);
        }
        return map;
    }

    /**
     * Given the account type, returns the label set by the authenticator.
     * 
     * @param context The context
     * @param account_type The desired account type
     * 
     * @return the label or null if the account could not be resolved
     */
    public static final String getAccountLabel(Context context,
            String account_type) {
        // Returns null when no authenticator handles the type or its package cannot be loaded.
        String label = null;

        AccountManager am = AccountManager.get(context);
        AuthenticatorDescription[] authenticators = am.getAuthenticatorTypes();
        Map<String, AuthenticatorDescription> map = mapifyAuthenticatorDescriptions(authenticators);

        AuthenticatorDescription ad = map.get(account_type);
        if (null != ad) {
            try {
                Context remoteContext = context.createPackageContext(
                        ad.packageName, 0);
                // The label id belongs to the authenticator's package, so it has to be resolved
                // through that package's context and not this one.
                label = remoteContext.getString(ad.labelId);
            } catch (PackageManager.NameNotFoundException nnfe) {
                // Ignore; the label can't be evaluated.
            }
        }

        return label;
    }

    /**
     * Removes from the list the plugins that don't have both an account type
     * in their metadata and an account of that type in the account manager.
     * 
     * @param context The context
     * @param plugins The list of plugins to examine
     */
    public static final void filterLoggedInPlugins(Context context,
            List<ResolveInfo> plugins) {

        AccountManager am = AccountManager.get(context);

        // evaluate each plugin...
        Iterator<ResolveInfo> iter = plugins.iterator();
        // Removal goes through the iterator so the list can be changed while it is walked. The
        // list passed in must therefore support removal.
        while (iter.hasNext()) {
            ResolveInfo info = iter.next();

            // read the account type from the metadata
            String account_type = null;
            if (null != info.activityInfo.metaData) {
                account_type = info.activityInfo.metaData
                        .getString(METADATA_PLUGIN_ACCOUNT_TYPE);
            }

            if (TextUtils.isEmpty(account_type)) {
                iter.remove();
                continue;
            }

            // get the accounts for this type
            Account[] accounts = am.getAccountsByType(account_type);
            if (accounts.length <= 0) {
                iter.remove();
            }
        }
    }

    public static boolean isPackageAvailable(Context context,
            String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean result = false;
        // A null or empty name is reported as unavailable without asking the package manager.
        if (!TextUtils.isEmpty(packageName)) {
            try {
                pm.getPackageInfo(packageName, 0);
                result = true;
            } catch (PackageManager.NameNotFoundException e) {
                // Only a missing package is logged, and result is still false at this point.
                Log.d(LOG_TAG, String.format("isPackageAvailable(%s)=%b",
                        packageName, result));
            }
        }
        return result;
    }

    public static boolean isNetworkAvailable(Context activityContext) {
        boolean hasNetwork = false;
        ConnectivityManager connectivity = ((ConnectivityManager) activityContext
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        if (connectivity != null) {
            NetworkInfo networkinfo = connectivity.getActiveNetworkInfo();
            // Only the CONNECTED state counts, so a connection that is still CONNECTING reports no
            // network.
            if ((networkinfo != null)
                    && (networkinfo.getState() == NetworkInfo.State.CONNECTED)) {
                hasNetwork = true;
            }
        }
        return hasNetwork;
    }

    /**
     * Each size is matched in both orientations, so 480x320 and 320x480 give the same name. Any
     * other size returns the literal "UNKNOW".
     */
    public static String getResolution(int screenWidth, int screenHeight) {
        String resolution;
        if (((screenWidth == QVGA.x) && (screenHeight == QVGA.y))
                || ((screenWidth == QVGA.y) && (screenHeight == QVGA.x))) {
            resolution = DIMEN_QVGA;
        } else if (((screenWidth == WQVGA.x) && (screenHeight == WQVGA.y))
                || ((screenWidth == WQVGA.y) && (screenHeight == WQVGA.x))) {
            resolution = DIMEN_WQVGA;
        } else if (((screenWidth == HVGA.x) && (screenHeight == HVGA.y))
                || ((screenWidth == HVGA.y) && (screenHeight == HVGA.x))) {
            resolution = DIMEN_HVGA;
        } else if (((screenWidth == WVGA.x) && (screenHeight == WVGA.y))
                || ((screenWidth == WVGA.y) && (screenHeight == WVGA.x))) {
            resolution = DIMEN_WVGA;
        } else {
            resolution = DIMEN_UNKNOW;
        }
        return resolution;
    }
}
