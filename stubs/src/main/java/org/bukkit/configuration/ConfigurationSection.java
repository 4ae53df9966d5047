// Stand-in for the Bukkit API's org.bukkit.configuration.ConfigurationSection: values by dotted path.
package org.bukkit.configuration;

import java.util.Map;
import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    Map<String, Object> getValues(boolean deep);

    Object get(String path);

    String getString(String path);

    int getInt(String path);

    boolean getBoolean(String path);

    ConfigurationSection getConfigurationSection(String path);
}
