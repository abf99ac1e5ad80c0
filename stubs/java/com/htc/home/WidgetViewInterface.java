/* Stand-in for the home-screen host's widget view type, which can't be had here. */
package com.htc.home;

/** What the host asks of a widget view before it places it. */
public interface WidgetViewInterface {

    /** The layout the host inflates with the widget package's context. */
    int getLayoutResource();

    /** The cells the widget spans. */
    int getSpanX();

    int getSpanY();
}
