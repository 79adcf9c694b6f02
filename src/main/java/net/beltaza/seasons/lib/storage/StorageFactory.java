/*
 * Chooses the storage file from the settings and returns the YAML storage for it, the only kind
 * built here.
 */
package net.beltaza.seasons.lib.storage;

import java.io.File;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/** Builds the storage that the {@code storage:} section of settings.yml asks for. */
public final class StorageFactory {

    private static final String DEFAULT_FILE = "data/players.yml";

    private StorageFactory() {}

    /** A YAML file in the plugin folder, named by {@code file}; a missing section gives the default. */
    public static Storage baue(Plugin plugin, ConfigurationSection section) {
        // The path is relative to the plugin folder; with no storage section or no file key it is
        // data/players.yml.
        String file = section == null ? DEFAULT_FILE : section.getString("file", DEFAULT_FILE);
        // A null from getString falls back again, so the File is never built from null.
        return new YamlStorage(plugin, new File(plugin.getDataFolder(), file == null ? DEFAULT_FILE : file));
    }
}
