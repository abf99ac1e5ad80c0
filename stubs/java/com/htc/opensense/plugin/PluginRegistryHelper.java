/* Stand-in for the plug-in framework's registry, which can't be had here. */
package com.htc.opensense.plugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public final class PluginRegistryHelper {

    private PluginRegistryHelper() {
    }

    /**
     * The installed plug-ins that offer a feature: each declares the component that implements it
     * as a service answering an intent whose action is the feature's name.
     */
    public static Plugin[] getPlugins(Context context, String feature) {
        List<ResolveInfo> infos = context.getPackageManager().queryIntentServices(new Intent(feature), 0);
        Plugin[] plugins = new Plugin[infos.size()];
        for (int i = 0; i < plugins.length; i++) {
            plugins[i] = new Plugin(new ComponentName(infos.get(i).serviceInfo.packageName, infos.get(i).serviceInfo.name));
        }
        return plugins;
    }
}
