/* Stand-in for the device widget library's adapter view type, which can't be had here. */
package com.htc.widget;

import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

/** Implemented by HtcAbsListView, a ListView, whose item listeners get it as this type. */
public interface HtcAdapterView<T extends Adapter> {

    interface OnItemClickListener extends AdapterView.OnItemClickListener {
        void onItemClick(HtcAdapterView<?> parent, View view, int position, long id);

        @Override
        default void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onItemClick((HtcAdapterView<?>) parent, view, position, id);
        }
    }

    interface OnItemLongClickListener extends AdapterView.OnItemLongClickListener {
        boolean onItemLongClick(HtcAdapterView<?> parent, View view, int position, long id);

        @Override
        default boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            return onItemLongClick((HtcAdapterView<?>) parent, view, position, id);
        }
    }
}
