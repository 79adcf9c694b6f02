// Stand-in for the Bukkit API's org.bukkit.configuration.ConfigurationSection: a plain class
// over an insertion-ordered map, '.' separating the parts of a path.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

    // Null values are never stored, so a key set to null is absent.
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection parent;
    private final String name;

    protected ConfigurationSection() {
        this(null, "");
    }

    private ConfigurationSection(ConfigurationSection parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getCurrentPath() {
        if (parent == null) return "";
        String above = parent.getCurrentPath();
        return above.isEmpty() ? name : above + "." + name;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection child) {
                for (String sub : child.getKeys(true)) keys.add(e.getKey() + "." + sub);
            }
        }
        return keys;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    /**
     * No defaults are consulted, so a missing path gives null, where Bukkit falls back to the
     * root's defaults; the separator is always '.', never options().pathSeparator().
     */
    public Object get(String path) {
        if (path.isEmpty()) return this;
        int dot = path.indexOf('.');
        if (dot < 0) return map.get(path);
        return map.get(path.substring(0, dot)) instanceof ConfigurationSection child
                ? child.get(path.substring(dot + 1)) : null;
    }

    public void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        String above = dot < 0 ? "" : path.substring(0, dot);
        // Removing creates nothing on the way.
        ConfigurationSection owner = value == null ? getConfigurationSection(above) : sectionAt(above);
        if (owner == null) return;
        String key = path.substring(dot + 1);
        if (value == null) {
            owner.map.remove(key);
        } else if (value instanceof Map<?, ?> values) {
            owner.createSection(key, values);
        } else {
            owner.map.put(key, value);
        }
    }

    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        int dot = path.lastIndexOf('.');
        ConfigurationSection owner = sectionAt(dot < 0 ? "" : path.substring(0, dot));
        String key = path.substring(dot + 1);
        ConfigurationSection section = new ConfigurationSection(owner, key);
        owner.map.put(key, section);
        // Keys that are not strings (numbers, booleans in YAML) become their text.
        values.forEach((k, v) -> section.set(String.valueOf(k), v));
        return section;
    }

    // The section at the path, created with any missing one above it; a plain value in the way
    // is replaced by a section.
    private ConfigurationSection sectionAt(String path) {
        ConfigurationSection at = this;
        if (path.isEmpty()) return at;
        for (String part : path.split("\\.", -1)) {
            ConfigurationSection next = at.map.get(part) instanceof ConfigurationSection s ? s : null;
            if (next == null) {
                next = new ConfigurationSection(at, part);
                at.map.put(part, next);
            }
            at = next;
        }
        return at;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public boolean isBoolean(String path) {
        return get(path) instanceof Boolean;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        // Only strings, numbers and booleans are turned into text here; Bukkit's getString returns
        // toString() of any non-null value, lists and sections included.
        return isScalar(value) ? value.toString() : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object element : list) {
                // Characters are dropped here, though Bukkit's getStringList keeps them as text.
                if (isScalar(element)) out.add(element.toString());
            }
        }
        return out;
    }

    private static boolean isScalar(Object value) {
        return value instanceof String || value instanceof Number || value instanceof Boolean;
    }
}
