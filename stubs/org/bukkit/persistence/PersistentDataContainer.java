// Stand-in for the Bukkit API's org.bukkit.persistence.PersistentDataContainer: a plain class
// mapping keys to typed values, as items and entities carry them.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {

    private record Value(PersistentDataType<?, ?> type, Object value) { }

    private final Map<NamespacedKey, Value> values = new LinkedHashMap<>();

    public PersistentDataContainer() {
    }

    /** A copy of another container; item metas are copied whole (values are immutable). */
    public PersistentDataContainer(PersistentDataContainer other) {
        values.putAll(other.values);
    }

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key, new Value(type, value));
    }

    @SuppressWarnings("unchecked")
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Value stored = values.get(key);
        // A value stored under another type gives null here, whereas Bukkit's get throws
        // IllegalArgumentException for that.
        return stored != null && stored.type() == type ? (C) stored.value() : null;
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return get(key, type) != null;
    }

    public void remove(NamespacedKey key) {
        values.remove(key);
    }
}
