/* Stand-in for the plug-in framework's plug-in record, which can't be had here. */
package com.htc.opensense.plugin;

import android.content.ComponentName;

/** An installed plug-in: the component that implements its feature. */
public class Plugin {

    public ComponentName component_name;

    public Plugin(ComponentName componentName) {
        component_name = componentName;
    }
}
