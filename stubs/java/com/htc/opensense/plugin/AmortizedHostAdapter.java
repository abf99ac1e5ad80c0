/* Stand-in for the plug-in framework's host adapter, which can't be had here. */
package com.htc.opensense.plugin;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import com.htc.widget.HtcListView;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shows the rows of its plug-in adapters one after another, in the order they were added, and
 * follows their changes.
 */
public class AmortizedHostAdapter extends HostListAdapter {

    private final List<ExteriorListAdapter> mAdapters = new ArrayList<ExteriorListAdapter>();
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
    };

    public AmortizedHostAdapter(Context context) {
    }

    @Override
    public void addExteriorAdapter(ExteriorListAdapter adapter) {
        mAdapters.add(adapter);
        adapter.registerDataSetObserver(mObserver);
        notifyDataSetChanged();
    }

    @Override
    public void removeExteriorAdapter(ExteriorListAdapter adapter) {
        if (mAdapters.remove(adapter)) {
            adapter.unregisterDataSetObserver(mObserver);
            notifyDataSetChanged();
        }
    }

    /** The adapter that owns a row, with the row's position within that adapter. */
    private Map.Entry<ExteriorListAdapter, Integer> locate(int position) {
        for (ExteriorListAdapter adapter : mAdapters) {
            if (position < adapter.getCount()) {
                return new AbstractMap.SimpleEntry<ExteriorListAdapter, Integer>(adapter, position);
            }
            position -= adapter.getCount();
        }
        throw new IndexOutOfBoundsException("no row " + position);
    }

    /** Hands a tap to the adapter that owns the row. */
    public void onListItemClick(HtcListView list, View view, int position, long id) {
        Map.Entry<ExteriorListAdapter, Integer> row = locate(position);
        row.getKey().onListItemClick(list, view, row.getValue(), id);
    }

    @Override
    public int getCount() {
        int count = 0;
        for (ExteriorListAdapter adapter : mAdapters) {
            count += adapter.getCount();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        Map.Entry<ExteriorListAdapter, Integer> row = locate(position);
        return row.getKey().getItem(row.getValue());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Map.Entry<ExteriorListAdapter, Integer> row = locate(position);
        return row.getKey().getView(row.getValue(), null, parent);
    }
}
