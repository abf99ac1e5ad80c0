/* Stand-in for the device widget library's list base class, which can't be had here; built on ListView. */
package com.htc.widget;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/** A ListView that reports scrolling with itself as HtcAbsListView, through onScrollStateChanged. */
public abstract class HtcAbsListView extends ListView implements HtcAdapterView<ListAdapter> {

    public interface OnScrollListener extends AbsListView.OnScrollListener {
        void onScroll(HtcAbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);

        void onScrollStateChanged(HtcAbsListView view, int scrollState);

        @Override
        default void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            onScroll((HtcAbsListView) view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        @Override
        default void onScrollStateChanged(AbsListView view, int scrollState) {
            onScrollStateChanged((HtcAbsListView) view, scrollState);
        }
    }

    private AbsListView.OnScrollListener mScrollListener;

    public HtcAbsListView(Context context) {
        super(context);
        super.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                HtcAbsListView.this.onScrollStateChanged(HtcAbsListView.this, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mScrollListener != null) {
                    mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        mScrollListener = listener;
    }

    /** Called when scrolling changes state; hands the new state to the scroll listener. */
    public void onScrollStateChanged(HtcAbsListView view, int scrollState) {
        if (mScrollListener != null) {
            mScrollListener.onScrollStateChanged(view, scrollState);
        }
    }
}
