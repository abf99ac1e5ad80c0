/*
 * Presents the FriendStream widget group to the host's widget list. listSubItems offers two
 * choices, the regular and the small FriendStream widget, while the group itself supplies an icon,
 * a name and a label. It builds no view and handles no selection, returning null from
 * createWidgetView and false from onSelectedAt.
 */
package com.htc.FriendStreamWidget;

import android.app.Activity;

import com.htc.home.WidgetGroupItemInterface;
import com.htc.home.WidgetItemInterface;
import com.htc.home.WidgetItemProperties;
import com.htc.home.WidgetViewInterface;

public class FriendStreamGroupItem implements WidgetGroupItemInterface, Constants {

    private static final String LOG_TAG = "FriendStreamGroupItem";

    /**
     * Built once per group, in this order; listSubItems hands back this same array, so writing
     * into the result changes the group's list.
     */
    private WidgetItemInterface items[] = {
        new FriendStreamWidgetItem(),
        new FriendStreamSmallWidgetItem(),
    };

    @Override
    public boolean onSelectedAt(int index, Activity activity) {
        return false;
    }

    @Override
    public WidgetItemInterface[] listSubItems() {
        return items;
    }

    @Override
    public WidgetViewInterface createWidgetView() {
        return null;
    }

    @Override
    public WidgetItemProperties getExtraProperties() {
        return new WidgetItemProperties();
    }

    @Override
    public int getIconResource() {
        return R.drawable.friendstream;
    }

    @Override
    public String getName() {
        // Returns LOG_TAG, so the group's name and its log tag are one string.
        return LOG_TAG;
    }

    @Override
    public int getTextResource() {
        return R.string.widget_name;
    }

}
