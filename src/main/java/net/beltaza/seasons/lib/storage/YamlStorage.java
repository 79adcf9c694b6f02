/*
 * Keeps all records in a nested map loaded once in the constructor, and answers reads from memory
 * with copies. On flush it writes the whole map back through ConfigFile.replace, but only when
 * something changed. read, write and flush are synchronized on the instance, so a flush never
 * writes a record while a write is half done. An unreadable file is copied aside and the store
 * starts empty, and the next flush writes over the original.
 */
package net.beltaza.seasons.lib.storage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.beltaza.seasons.lib.config.ConfigFile;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * A {@link Storage} in one YAML file, laid out as namespace, key, field: value. The file is
 * read once; writes stay in memory until {@link #flush}.
 */
final class YamlStorage implements Storage {

    private final Plugin plugin;
    private final File file;
    /** namespace -> key -> fields */
    private final Map<String, Map<String, Map<String, String>>> data = new LinkedHashMap<>();
    /**
     * Set by write and cleared only by a successful flush.
     */
    private boolean dirty;

    YamlStorage(Plugin plugin, File file) {
        this.plugin = plugin;
        this.file = file;
        // A missing file means an empty store; the first flush with changes creates it.
        if (!file.isFile()) return;
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
        } catch (IOException | InvalidConfigurationException broken) {
            // The next flush replaces the file, so a copy keeps the stored settings for the admin.
            plugin.getLogger().warning(file.getName() + " could not be read (" + broken.getMessage()
                    + ") - starting with no stored player settings. " + ConfigFile.keepBroken(file));
            return;
        }
        for (String namespace : yaml.getKeys(false)) {
            ConfigurationSection records = yaml.getConfigurationSection(namespace);
            // Entries that are not sections at namespace or key level are dropped, and so vanish
            // from the file on the next flush.
            if (records == null) continue;
            for (String key : records.getKeys(false)) {
                ConfigurationSection fields = records.getConfigurationSection(key);
                if (fields == null) continue;
                Map<String, String> values = new LinkedHashMap<>();
                // Every field is read as text, with "" when getString finds none.
                for (String field : fields.getKeys(false)) values.put(field, fields.getString(field, ""));
                data.computeIfAbsent(namespace, n -> new LinkedHashMap<>()).put(key, values);
            }
        }
    }

    @Override
    public synchronized Map<String, String> read(String namespace, String key) {
        // An unknown namespace or key gives an empty immutable map; a found record is copied, so
        // the caller may change it without touching the store.
        Map<String, String> fields = data.getOrDefault(namespace, Map.of()).get(key);
        return fields == null ? Map.of() : new HashMap<>(fields);
    }

    @Override
    public synchronized void write(String namespace, String key, Map<String, String> fields) {
        // The whole record is replaced, not merged, and copied, so later changes to the caller's
        // map stay out of the store until write is called again.
        data.computeIfAbsent(namespace, n -> new LinkedHashMap<>()).put(key, new LinkedHashMap<>(fields));
        dirty = true;
    }

    @Override
    public synchronized void flush() {
        // With nothing written since the last successful flush, the disk is not touched.
        if (!dirty) return;
        YamlConfiguration yaml = new YamlConfiguration();
        // createSection turns each key's field map into a nested section, so the file comes out as
        // namespace, key, field: value.
        data.forEach((namespace, records) -> yaml.createSection(namespace, records));
        try {
            // A crash leaves the old file or the new one, never half of one.
            ConfigFile.replace(file, yaml.saveToString());
            dirty = false;
        } catch (IOException failed) {
            // Stays dirty, so the next flush writes it all again.
            plugin.getLogger().warning("Could not write " + file.getName() + ": " + failed);
        }
    }

    /**
     * Does not flush: writes made after the last flush are lost unless flush is called before
     * close.
     */
    @Override
    public void close() {
        // Nothing stays open between flushes.
    }
}
