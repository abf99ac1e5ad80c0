/*
 * Stores widget preferences as content-provider rows, one per key, addressed by appending "key"
 * and then the key name to the preferences content URI. Per-account flags use keys that
 * makePrefKey builds from a prefix and the account type, and boolean values are read back as ints.
 * Provider errors are caught and logged, so getters return the caller's default and setters write
 * nothing.
 */
package com.htc.FriendStreamWidget;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class PreferenceManager implements Constants {

    private static final String LOG_TAG = "PreferenceManager";
    
    /**
     * Shared by all instances. makePrefKey is static synchronized, so only one thread uses the
     * buffer at a time.
     */
    private static final StringBuffer sBuffer = new StringBuffer();
    
    private Context mContext;
    private ContentResolver mResolver;

    public PreferenceManager(Context context) {
        mContext = context;
        mResolver = mContext.getContentResolver();
    }
    
    /*******************************************/
    /* Public Getter/Setter  */
    /*******************************************/
    public long getPreviousSyncTime(long defValue) {
        long result = defValue;
        Cursor c = null;
        try {
            Uri uri = Uri.withAppendedPath(
                FriendStreamProviderUtils.Preferences.CONTENT_URI, 
                "key"
            );
            uri = Uri.withAppendedPath(uri, PREF_KEY_PREV_SYNC_TIME);
            c = mResolver.query(uri, null, null, null, null);
            // Takes the value from the first row only. A null or empty cursor leaves defValue as
            // the result.
            if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                result = c.getLong(c.getColumnIndex(FriendStreamProviderUtils.Preferences.COL_VALUE));
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getPreviousSyncTime failed!", e);
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (c != null) c.close();
        }
        return result;
    }

    public void setPreviousSyncTime(long value) {
        setLong(PREF_KEY_PREV_SYNC_TIME, value);
    }

    private boolean getPluginBooleanValue(String prefix, String account_type, boolean defValue) {
        boolean result = defValue;
        Cursor c = null;
        try {
            Uri uri = Uri.withAppendedPath(
                FriendStreamProviderUtils.Preferences.CONTENT_URI, 
                "key"
            );
            uri = Uri.withAppendedPath(uri, makePrefKey(prefix, account_type));
            
            c = mResolver.query(uri, null, null, null, null);
            if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                // Any non-zero int counts as true.
                result = c.getInt(c.getColumnIndex(FriendStreamProviderUtils.Preferences.COL_VALUE)) != 0;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("getPluginBooleanValue %s failed!", prefix), e);
        } finally {
            if (c != null) c.close();
        }
        return result;
    }
    
    public boolean getPluginComposable(String account_type, boolean defValue) {
        return getPluginBooleanValue(PREF_KEY_COMPOSABLE_PREFIX, account_type, defValue);
    }
    
    public boolean getPluginDisplayable(String account_type, boolean defValue) {
        return getPluginBooleanValue(PREF_KEY_DISPLAYABLE_PREFIX, account_type, defValue);
    }

    private void setLong(String key, long value) {
        // An empty key writes nothing.
        if (!TextUtils.isEmpty(key)) {
            try {
                Uri uri = Uri.withAppendedPath(
                    FriendStreamProviderUtils.Preferences.CONTENT_URI, 
                    "key"
                );                
                uri = Uri.withAppendedPath(uri, key);
                
                ContentValues values = new ContentValues();
                values.put(FriendStreamProviderUtils.Preferences.COL_VALUE, value);
                // Changes also go through insert, with the key carried in the URI path rather than
                // in the values.
                mResolver.insert(uri, values);
            } catch (Exception e) {
                Log.e(LOG_TAG, String.format("setLong %s failed!", key), e);
            }
        }
    }
    
    private void setPluginBooleanValue(String prefix, String account_type, boolean value) {
        // An empty account type writes nothing. The getter has no such check and would query the
        // key made from the prefix plus a trailing underscore.
        if (!TextUtils.isEmpty(account_type)) {
            try {
                Uri uri = Uri.withAppendedPath(
                    FriendStreamProviderUtils.Preferences.CONTENT_URI, 
                    "key"
                );
                uri = Uri.withAppendedPath(uri, makePrefKey(prefix, account_type));

                ContentValues values = new ContentValues();
                values.put(FriendStreamProviderUtils.Preferences.COL_VALUE, value);
                mResolver.insert(uri, values);
            } catch (Exception e) {
                Log.e(LOG_TAG, String.format("setPluginBooleanValue %s failed!", prefix), e);
            }
        }
    }
    
    public void setPluginComposable(String account_type, boolean composable) {
        setPluginBooleanValue(PREF_KEY_COMPOSABLE_PREFIX, account_type, composable);
    }
    
    public void setPluginDisplayable(String account_type, boolean displayable) {
        setPluginBooleanValue(PREF_KEY_DISPLAYABLE_PREFIX, account_type, displayable);
    }
    
    /**
     * Builds "prefix_param1_param2...".
     *
     * Synchronized for sBuffer.
     */
    private static synchronized String makePrefKey(String prefix, final String... params) {
    	// The buffer still holds the previous key, so it is emptied first. For example, prefix
    	// "abc" with the single param "xyz" gives "abc_xyz", and with no params the key is just
    	// "abc".
    	sBuffer.delete(0, sBuffer.length());
        sBuffer.append(prefix);
        for (String param : params) {
            sBuffer.append('_').append(param);        
        }
        return sBuffer.toString();
    }
}
