/* Stand-in for the device widget library's list view, which can't be had here; built on ListView. */
package com.htc.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class HtcListView extends HtcAbsListView {

    public HtcListView(Context context) {
        super(context);
    }

    /** The device draws divider rows below the last item; this stand-in leaves the space plain. */
    public void setFillEmpty(boolean fillEmpty) {
    }

    /** The device's rounded top edge, which this stand-in does not draw. */
    public void setTopRound(Drawable topRound) {
    }

    /** The device's top border; this stand-in has none. */
    public void setTopBorderHeight(int height) {
    }
}
