/* Stand-in for the plug-in framework's host adapter, which can't be had here. */
package com.htc.opensense.plugin;

import android.content.Context;
import android.widget.BaseAdapter;

/** A host's list adapter that shows the rows of the plug-in adapters added to it. */
public abstract class HostListAdapter extends BaseAdapter {

    protected HtcScrollState mScrollState;

    /** Creates the plug-in's adapter from the class its component names. */
    public static ExteriorListAdapter loadExteriorAdapter(Context context, Plugin plugin) {
        try {
            return (ExteriorListAdapter) Class.forName(plugin.component_name.getClassName())
                    .getConstructor(Context.class).newInstance(context);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot load plug-in " + plugin.component_name, e);
        }
    }

    public void setScrollState(HtcScrollState scrollState) {
        mScrollState = scrollState;
    }

    public abstract void addExteriorAdapter(ExteriorListAdapter adapter);

    public abstract void removeExteriorAdapter(ExteriorListAdapter adapter);
}
