/* Stand-in for the home-screen host's extra item properties, which can't be had here. */
package com.htc.home;

/** Extra properties of a catalogue entry; the defaults are all this project uses. */
public class WidgetItemProperties {
}
