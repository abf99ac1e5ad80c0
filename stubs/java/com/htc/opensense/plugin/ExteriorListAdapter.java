/* Stand-in for the plug-in framework's plug-in adapter type, which can't be had here. */
package com.htc.opensense.plugin;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;

import com.htc.widget.HtcListView;

/**
 * The rows a stream plug-in adds to a host's list. A plug-in implements it with a public
 * constructor taking a Context.
 */
public abstract class ExteriorListAdapter extends BaseAdapter {

    /** Whether the rows come in the host's order, so that they can be shown. */
    public abstract boolean isSorted();

    /** The host's display settings, such as the data type. */
    public abstract void setDataBundle(Bundle bundle);

    public abstract void loadData();

    public abstract void unloadData();

    /** The broadcasts the adapter wants, or null. */
    public abstract IntentFilter getIntentFilter();

    public abstract void onReceiveIntent(Intent intent);

    /** A tap on one of this adapter's rows; position counts within this adapter. */
    public abstract void onListItemClick(HtcListView list, View view, int position, long id);
}
