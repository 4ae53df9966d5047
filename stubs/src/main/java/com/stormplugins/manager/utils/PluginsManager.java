// Stand-in for the plug-in manager's list of the plug-ins it manages, by lower-case name: empty, as it granted
// no licence.
package com.stormplugins.manager.utils;

import java.util.HashMap;
import java.util.Map;

import com.stormplugins.manager.object.Plugin;

public class PluginsManager {
    private static final Map<String, Plugin> plugins = new HashMap<>();

    public static Map<String, Plugin> getPlugins() {
        return plugins;
    }
}
