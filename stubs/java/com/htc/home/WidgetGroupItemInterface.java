/* Stand-in for the home-screen host's widget group type, which can't be had here. */
package com.htc.home;

import android.app.Activity;

/** A catalogue entry that lists other entries. */
public interface WidgetGroupItemInterface extends WidgetItemInterface {

    /** Returns true when the group handled the selection of sub-item index itself. */
    boolean onSelectedAt(int index, Activity activity);

    WidgetItemInterface[] listSubItems();
}
