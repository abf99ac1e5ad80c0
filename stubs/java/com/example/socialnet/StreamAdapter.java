/* Stand-in for a social network's stream plug-in, a service that can't be had here: it lists the kept posts. */
package com.example.socialnet;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.opensense.plugin.ExteriorListAdapter;
import com.htc.widget.HtcListView;

import java.util.ArrayList;
import java.util.List;

public class StreamAdapter extends ExteriorListAdapter {

    /** Sent when the posts change elsewhere than through this device's posts. */
    public static final String ACTION_STREAM_CHANGED = "com.example.socialnet.intent.action.STREAM_CHANGED";

    private final Context mContext;
    private List<String> mPosts = new ArrayList<String>();

    public StreamAdapter(Context context) {
        mContext = context;
    }

    /** The posts are kept newest first. */
    @Override
    public boolean isSorted() {
        return true;
    }

    /** Every post is a status, so each data type shows them all. */
    @Override
    public void setDataBundle(Bundle bundle) {
    }

    @Override
    public void loadData() {
        mPosts = ComposeReceiver.posts(mContext);
        notifyDataSetChanged();
    }

    @Override
    public void unloadData() {
        mPosts = new ArrayList<String>();
        notifyDataSetChanged();
    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter(ACTION_STREAM_CHANGED);
    }

    /** A post's answer, a sync's answer or a change: the posts are read again. */
    @Override
    public void onReceiveIntent(Intent intent) {
        loadData();
    }

    /** Opens the post in the network's own app. */
    @Override
    public void onListItemClick(HtcListView list, View view, int position, long id) {
        mContext.startActivity(new Intent(Intent.ACTION_VIEW).setPackage(ComposeReceiver.ACCOUNT_TYPE)
                .putExtra(Intent.EXTRA_TEXT, mPosts.get(position)));
    }

    @Override
    public int getCount() {
        return mPosts.size();
    }

    @Override
    public Object getItem(int position) {
        return mPosts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
        row.setText(mPosts.get(position));
        return row;
    }
}
