package com.htc.FriendStreamWidget;

import android.net.Uri;
import android.provider.BaseColumns;

public final class FriendStreamProviderUtils {

    private static final String LOG_TAG = "FriendStreamProviderUtils";

    public static final String AUTHORITY = "com.htc.friendstream.provider.FriendStreamProvider";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    public static final class Preferences implements BaseColumns {
        /**
         * Private constructor, so this constants-only class cannot be instantiated.
         */
        private Preferences() {}

        public static final String MAIN_PATH_NAME = "preferences";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, Preferences.MAIN_PATH_NAME);

        public static final String MIMETYPE_DIR = "vnd.android.cursor.dir/vnd.htc.friendstream.preference";
        public static final String MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.htc.friendstream.preference";

        // columns
        public static final String COL_KEY   = "key";
        /**
         * Rows are key-value pairs; BaseColumns adds the _ID column.
         */
        public static final String COL_VALUE = "value";

    }

}
