// Stand-in for the Bukkit API's org.bukkit.configuration.MemorySection: a tree of values in memory.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();

    // Replaces the content with the given values, nested maps becoming sections.
    protected void load(Map<?, ?> values) {
        map.clear();
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map) {
                MemorySection section = new MemorySection();
                section.load((Map<?, ?>) value);
                value = section;
            }
            map.put(String.valueOf(entry.getKey()), value);
        }
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        return getValues(deep).keySet();
    }

    // Deep values are keyed by their full path below this section, sections included.
    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        map.forEach((key, value) -> {
            values.put(key, value);
            if (deep && value instanceof MemorySection) {
                ((MemorySection) value).getValues(true).forEach((path, inner) -> values.put(key + "." + path, inner));
            }
        });
        return values;
    }

    @Override
    public Object get(String path) {
        Object value = this;
        // An empty path splits into one empty key and gives null here, where Bukkit returns the
        // section itself.
        for (String key : path.split("\\.")) {
            if (!(value instanceof MemorySection)) {
                return null;
            }
            value = ((MemorySection) value).map.get(key);
        }
        return value;
    }

    @Override
    public String getString(String path) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? null : value.toString();
    }

    @Override
    public int getInt(String path) {
        Object value = get(path);
        // A number written as text gives 0 in this stub, unlike Bukkit, which parses it.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    @Override
    public boolean getBoolean(String path) {
        return Boolean.TRUE.equals(get(path));
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
    }
}
