/* Stand-in for the home-screen host's widget item type, which can't be had here. */
package com.htc.home;

/** One entry of the host's widget catalogue. */
public interface WidgetItemInterface {

    /** A new view for each call, or null for an entry that has none. */
    WidgetViewInterface createWidgetView();

    WidgetItemProperties getExtraProperties();

    int getIconResource();

    String getName();

    int getTextResource();
}
