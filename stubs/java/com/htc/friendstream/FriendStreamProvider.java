/*
 * Stand-in for the companion app's preferences provider, which can't be had here: one row per key
 * under preferences/key/NAME, kept in SQLite.
 */
package com.htc.friendstream;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class FriendStreamProvider extends ContentProvider {

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "preferences.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE preferences (key TEXT PRIMARY KEY, value)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The key of a preferences/key/NAME uri. */
    private static String key(Uri uri) {
        return uri.getLastPathSegment();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mHelper.getReadableDatabase().query("preferences", new String[] {"key", "value"},
                "key = ?", new String[] {key(uri)}, null, null, null);
    }

    /** Writes the value of the uri's key, replacing any earlier one. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("key", key(uri));
        mHelper.getWritableDatabase().insertWithOnConflict("preferences", null, row, SQLiteDatabase.CONFLICT_REPLACE);
        return uri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("values are written through insert");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("values are written through insert");
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.item/vnd.htc.friendstream.preference";
    }
}
