/*
 * Describes the small FriendStream widget to the host: every createWidgetView call builds a new
 * FriendStreamSmallWidgetView with nothing cached, and the other methods return its preview icon,
 * fixed name, label resource and a fresh empty property set.
 */
package com.htc.FriendStreamWidget;

import com.htc.home.WidgetItemInterface;
import com.htc.home.WidgetItemProperties;
import com.htc.home.WidgetViewInterface;

public class FriendStreamSmallWidgetItem implements WidgetItemInterface {

    @Override
    public WidgetViewInterface createWidgetView() {
        return new FriendStreamSmallWidgetView();
    }

    @Override
    public int getIconResource() {
        return R.drawable.preview_friendstream_small;
    }

    @Override
    public String getName() {
        return "FriendStreamSmallWidgetItem";
    }

    @Override
    public int getTextResource() {
        return R.string.friendstream_small_item;
    }

    @Override
    public WidgetItemProperties getExtraProperties() {
        return new WidgetItemProperties();
    }
}
