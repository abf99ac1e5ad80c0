/*
 * Shared constants for the widget: intent action and extra names under the com.htc.friendstream
 * namespace, parameter keys and their values, preference keys, a text limit of 140, and four
 * screen sizes paired with string labels. Classes reach them unqualified by implementing the
 * interface, as FriendStreamGroupItem does. There are no methods and no mutable fields of its own;
 * only the Point objects are not compile-time constants.
 */
package com.htc.FriendStreamWidget;

import android.graphics.Point;

/**
 * Fields declared in an interface are implicitly public static final. Every String, int and
 * boolean here is a constant expression that javac copies into each class using it, so changing a
 * value means rebuilding those classes too.
 */
public interface Constants {

    //=================================================================================================================
    // For Debug
    //=================================================================================================================
    public static final boolean DEBUG_LOG_ENABLED = false;

    //=================================================================================================================
    // For Identity
    //=================================================================================================================
    public static final int IDENTITY_FRIENDSTREAM_WIDGET = 1;

    //=================================================================================================================
    // For FriendStream AP
    //=================================================================================================================
    public static final String PKG_FRIENDSTREAM_AP   = "com.htc.friendstream";
    /**
     * Fully qualified class name that starts with PKG_FRIENDSTREAM_AP; keep the two in step, since
     * a component is addressed by package plus class name.
     */
    public static final String CLASS_FRIENDSTREAM_AP = "com.htc.friendstream.FriendStream";

    /**
     * Action strings must match the receiving side character for character, because intent filters
     * compare action names as exact strings.
     */
    public static final String ACTION_PLUGIN_VIEW_USER_LIST = "com.htc.friendstream.intent.action.VIEW_USER_LIST";
    public static final String ACTION_PLUGIN_COMPOSE_MESSAGE = "com.htc.friendstream.intent.action.COMPOSE_MESSAGE";
    /**
     * Response actions are named as their request action plus a _RESPONSE suffix: COMPOSE_MESSAGE
     * pairs with this one, and SYNC_STREAM with the line after next.
     */
    public static final String ACTION_PLUGIN_COMPOSE_MESSAGE_RESPONSE = "com.htc.friendstream.intent.action.COMPOSE_MESSAGE_RESPONSE";
    public static final String ACTION_PLUGIN_SYNC_STREAM = "com.htc.friendstream.intent.action.SYNC_STREAM";
    public static final String ACTION_PLUGIN_SYNC_STREAM_RESPONSE = "com.htc.friendstream.intent.action.SYNC_STREAM_RESPONSE";

    /**
     * Extra keys use the com.htc.friendstream.intent prefix without the .action segment, and are
     * looked up in an intent's extras by exact key.
     */
    public static final String EXTRA_RELOAD_TOKEN = "com.htc.friendstream.intent.EXTRA_RELOAD_TOKEN";
    public static final String EXTRA_MESSAGE = "com.htc.friendstream.intent.EXTRA_MESSAGE";
    public static final String EXTRA_ACCOUNT_TYPE = "com.htc.friendstream.intent.EXTRA_ACCOUNT_TYPE";
    public static final String EXTRA_SETTINGS_PAGE = "com.htc.friendstream.intent.EXTRA_SETTINGS_PAGE";
    public static final String EXTRA_RESULT = "com.htc.friendstream.intent.EXTRA_RESULT";

    //=================================================================================================================
    // For FriendStream Parameters
    //=================================================================================================================
    // For data type
    public static final String PARAM_DATA_TYPE       = "datatype";
    /**
     * Values that go with the PARAM_DATA_TYPE key; "all" sits beside the three specific kinds as a
     * fourth option.
     */
    public static final String DATA_TYPE_ALL         = "all";
    public static final String DATA_TYPE_STATUSES    = "statuses";
    public static final String DATA_TYPE_PHOTOS      = "photos";
    public static final String DATA_TYPE_LINKS       = "links";

    // For host identity
    public static final String PARAM_HOST_IDENTITY   = "host";

    public static final String PARAM_FOR_WIDGET      = "for_widget";

    // font dimension
    public static final String PARAM_FONT_DIMENSION_CONTENT    = "font_content";
    /**
     * Key names only; they do not fix the unit or format of the font values stored under them.
     */
    public static final String PARAM_FONT_DIMENSION_SUBCONTENT = "font_subcontent";

    // Option of Displaying Links of User Names
    public static final String PARAM_USER_LINK_COLOR = "userlink_color";

    //=================================================================================================================
    // For SharedPreferences Keys
    //=================================================================================================================
    public static final String PREF_KEY_DISPLAYABLE_PREFIX = "pk_displayable";
    /**
     * Preference keys are persisted strings: renaming one makes values saved under the old key
     * unreachable, and two keys sharing a string would overwrite each other.
     */
    public static final String PREF_KEY_COMPOSABLE_PREFIX  = "pk_composable";
    public static final String PREF_KEY_USER_DISPLAY       = "pk_user_display";
    public static final String PREF_KEY_FONTSIZE           = "pk_fontsize";
    public static final String PREF_KEY_GROUPBY            = "pk_groupby";
    public static final String PREF_KEY_PREV_SYNC_TIME     = "pk_synctime";

    //=================================================================================================================
    // For SharedPreferences Key of Main
    //=================================================================================================================
    public static final String PREF_SCREEN_KEY_SHOW_UPDATES = "prefscreen_showupdates";
    /**
     * Screen keys use a prefscreen_ prefix, distinct from the pk_ prefix above, so the two sets
     * cannot collide.
     */
    public static final String PREF_SCREEN_KEY_ACCOUNTS_AND_SYNC = "prefscreen_accounts";

    //=================================================================================================================
    // For Input Method Editor
    //=================================================================================================================
    public static final String IME_CURRENT_STATE = "HTC_IME_CURRENT_STATE";

    /**
     * Lives in the same package as PKG_FRIENDSTREAM_AP, so it can pair with that package name the
     * same way CLASS_FRIENDSTREAM_AP does.
     */
    public static final String CLASS_FRIENDSTREAM_SETTINGS = "com.htc.friendstream.SettingsActivity";

    /**
     * A bare limit of 140 with no unit stated; whether 140 itself is allowed is decided by each
     * check that uses it.
     */
    public static final int MAX_TEXT_COUNT = 140;

    public static final String FEATURE_NAME_FRIENDSTREAM_ADAPTER = "AddFriendStreamAdapter";

    //=================================================================================================================
    // For Plugin Account Type
    //=================================================================================================================
    public static final String METADATA_PLUGIN_ACCOUNT_TYPE         = "com.htc.friendstream.intent.metadata.ACCOUNT_TYPE";

    //=================================================================================================================
    // For Data Dimension
    //=================================================================================================================
    public static final Point WQVGA = new Point(240, 400);
    /**
     * Each Point holds width then height with the smaller number in x, for example WQVGA is 240 by
     * 400. These instances are shared through static fields and Point's x and y are public, so
     * callers must read them and never assign to them.
     */
    public static final Point QVGA  = new Point(240, 320);
    public static final Point HVGA  = new Point(320, 480);
    public static final Point WVGA  = new Point(480, 800);

    //=================================================================================================================
    // For Data Dimension
    //=================================================================================================================
    public static final String DIMEN_WQVGA = "WQVGA";
    /**
     * Each label spells the name of the matching Point field above, so WQVGA goes with
     * DIMEN_WQVGA.
     */
    public static final String DIMEN_QVGA  = "QVGA";
    public static final String DIMEN_HVGA  = "HVGA";
    public static final String DIMEN_WVGA  = "WVGA";
    /**
     * The only label with no matching Point; the name is spelled UNKNOW in both the field and its
     * value.
     */
    public static final String DIMEN_UNKNOW = "UNKNOW";

}
