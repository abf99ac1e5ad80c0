/*
 * Stand-in for a social network's plug-in, a service that can't be had here: it keeps each posted
 * status on the device, answers each post, and answers each stream sync with its reload token.
 */
package com.example.socialnet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class ComposeReceiver extends BroadcastReceiver {

    /** The account type, which is also the package of the stream plug-in. */
    public static final String ACCOUNT_TYPE = "com.example.socialnet";
    private static final String EXTRA_ACCOUNT_TYPE = "com.htc.friendstream.intent.EXTRA_ACCOUNT_TYPE";
    private static final String EXTRA_RELOAD_TOKEN = "com.htc.friendstream.intent.EXTRA_RELOAD_TOKEN";
    private static final String KEY_POSTS = "posts";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.htc.friendstream.intent.action.COMPOSE_MESSAGE".equals(action)) {
            List<String> posts = posts(context);
            posts.add(0, intent.getStringExtra("com.htc.friendstream.intent.EXTRA_MESSAGE"));
            store(context).edit().putString(KEY_POSTS, new JSONArray(posts).toString()).apply();
            context.sendBroadcast(new Intent("com.htc.friendstream.intent.action.COMPOSE_MESSAGE_RESPONSE")
                    .putExtra(EXTRA_ACCOUNT_TYPE, ACCOUNT_TYPE));
        } else if ("com.htc.friendstream.intent.action.SYNC_STREAM".equals(action)) {
            context.sendBroadcast(new Intent("com.htc.friendstream.intent.action.SYNC_STREAM_RESPONSE")
                    .putExtra(EXTRA_RELOAD_TOKEN, intent.getIntExtra(EXTRA_RELOAD_TOKEN, 0))
                    .putExtra(EXTRA_ACCOUNT_TYPE, ACCOUNT_TYPE)
                    .putExtra("com.htc.friendstream.intent.EXTRA_RESULT", true));
        }
    }

    /** The kept posts, newest first. */
    static List<String> posts(Context context) {
        List<String> posts = new ArrayList<String>();
        try {
            JSONArray stored = new JSONArray(store(context).getString(KEY_POSTS, "[]"));
            for (int i = 0; i < stored.length(); i++) {
                posts.add(stored.getString(i));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return posts;
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences(ACCOUNT_TYPE, Context.MODE_PRIVATE);
    }
}
