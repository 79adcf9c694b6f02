/*
 * Loads one YAML file from the plugin folder. A missing file is first written from the bundled
 * copy, and unset keys are then filled in memory from that copy, except under the sections the
 * owner keeps. A broken file falls back to the bundled defaults in memory and leaves the disk
 * untouched. The static helpers serve other storage: keepBroken copies an unreadable file aside,
 * and replace writes through a temp file and a move, which YamlStorage.flush relies on. language
 * reads settings.yml through the same load path.
 */
package net.beltaza.seasons.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * One YAML file in the plugin folder, backed by the bundled file of the same name: a
 * missing file is written from it, and keys the server owner has not set yet are read from it.
 */
public final class ConfigFile {

    private final Plugin plugin;
    private final String name;
    /**
     * Starts empty, so yaml() before any load returns a configuration with no keys; each load
     * replaces it whole.
     */
    private YamlConfiguration yaml = new YamlConfiguration();

    public ConfigFile(Plugin plugin, String name) {
        this.plugin = plugin;
        this.name = name;
    }

    /**
     * Reads the file. With {@code defaults}, keys missing from it are filled in memory from the
     * bundled file - except below the {@code own} sections, which belong to the server owner: a
     * season or an item deleted there must not come back.
     */
    public ConfigFile load(boolean defaults, String... own) {
        File file = new File(plugin.getDataFolder(), name);
        // The bundled copy is read before anything is written, so when no resource of that name
        // exists nothing is written and the file stays absent.
        YamlConfiguration bundled = bundled();
        // Only a missing file is written; an existing one is never overwritten, even when it is
        // broken.
        if (!file.isFile() && bundled != null) {
            writeBundled(file);
        }
        YamlConfiguration read = new YamlConfiguration();
        try {
            // When writing failed or nothing is bundled, the file is still absent here and read
            // stays empty.
            if (file.isFile()) read.load(file);
        } catch (IOException | InvalidConfigurationException broken) {
            plugin.getLogger().warning(realPath() + " is not valid YAML - using the bundled defaults. "
                    + broken.getMessage());
            // The broken file stays on disk as it is; the bundled copy stands in only until the
            // next load.
            yaml = bundled != null ? bundled : new YamlConfiguration();
            return this;
        }
        if (defaults && bundled != null) {
            // Walks every nested path of the bundled file, e.g. a, a.b, a.b.c; a value the owner
            // set, even to something different, is kept because read.contains finds it.
            for (String key : bundled.getKeys(true)) {
                // Sections are made by setting their values; only the values are copied.
                if (bundled.isConfigurationSection(key) || below(key, own) || read.contains(key)) continue;
                read.set(key, bundled.get(key));
            }
        }
        yaml = read;
        return this;
    }

    private static boolean below(String key, String... own) {
        for (String section : own) {
            // Matches the section itself and paths under it, but not a sibling that shares its
            // prefix: with own "seasons", "seasons.winter" is below it while "seasonsX" is not.
            if (key.equals(section) || key.startsWith(section + ".")) return true;
        }
        return false;
    }

    /** The bundled file, or {@code null} when the plugin ships none of that name. */
    private YamlConfiguration bundled() {
        // Read afresh on every call, so each load gets its own copy that it may hand out as yaml.
        try (InputStream in = plugin.getResource(name)) {
            if (in == null) return null;
            YamlConfiguration bundled = new YamlConfiguration();
            bundled.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            return bundled;
        } catch (IOException | InvalidConfigurationException broken) {
            plugin.getLogger().warning("The bundled " + name + " could not be read: " + broken.getMessage());
            return null;
        }
    }

    private void writeBundled(File file) {
        try (InputStream in = plugin.getResource(name)) {
            // Creates the plugin folder and any subfolder in the name; Files.copy without options
            // fails if the file appeared meanwhile, which ends in the warning below.
            file.getParentFile().mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException failed) {
            plugin.getLogger().warning("Could not write " + realPath() + ": " + failed);
        }
    }

    public YamlConfiguration yaml() {
        return yaml;
    }

    /** The file's path inside the plugin folder, for messages that send the owner there. */
    public String realPath() {
        // The name given to the constructor, which may include subfolders, not an absolute path.
        return name;
    }

    /**
     * Copies a file that could not be read to {@code <name>.broken}, before a save replaces it,
     * and says where it went - the end of the warning about the file.
     */
    public static String keepBroken(File file) {
        File copy = new File(file.getParentFile(), file.getName() + ".broken");
        try {
            // An earlier .broken copy is overwritten, so only the latest unreadable file is kept.
            Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return "It is kept as " + copy.getName() + ": fix it and rename it back while the server is off.";
        } catch (IOException notCopied) {
            return "It could not be kept (" + notCopied + ").";
        }
    }

    /**
     * Writes {@code text} to a temp file next to {@code file} and moves it over the file, so the
     * move stays on one file system and a reader sees the old file or the new one, never half of
     * one (atomically where the file system allows it).
     */
    public static void replace(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        // The temp file sits in the same folder under a fixed name, so the move is a rename; a
        // temp left by a failed write is overwritten on the next call.
        File temp = new File(file.getParentFile(), file.getName() + ".tmp");
        Files.writeString(temp.toPath(), text, StandardCharsets.UTF_8);
        try {
            Files.move(temp.toPath(), file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Falls back to a plain replace, which is not atomic.
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The {@code language} of settings.yml in upper case; {@code EN} when it is unset. */
    public static String language(Plugin plugin) {
        // Loads settings.yml anew on every call, with the bundled file filling a missing language
        // key.
        String language = new ConfigFile(plugin, "settings.yml").load(true).yaml().getString("language", "");
        // A whitespace-only value counts as unset; otherwise the value is trimmed and upper-cased
        // in the root locale, so " de " gives "DE".
        return language == null || language.isBlank() ? "EN" : language.trim().toUpperCase(Locale.ROOT);
    }
}
