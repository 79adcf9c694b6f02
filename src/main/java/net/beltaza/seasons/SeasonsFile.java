/*
 * Turns each child section under seasons: into a Season, in file order. For every entry it checks
 * the lower-cased key and drops duplicates, then parses the calendar window and resolves the icon
 * and display name. The mob-heads, particles, sounds and bats parts are handed to their own
 * readers. One sorted set is shared with HeadsEffect across all seasons, so unsupported names are
 * reported in a single info line at the end. The result is an unmodifiable map that keeps the
 * order of the YAML keys.
 */
package net.beltaza.seasons;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads the seasons: section of seasons.yml into {@link Season}s, keyed by lower-case id.
 * Bad lines only log a warning and the season keeps plain defaults - except the calendar:
 * a window that cannot be parsed leaves the season without a calendar window, while
 * /seasons start still works.
 */
final class SeasonsFile {

    private SeasonsFile() {}

    /**
     * Returns an empty map when the seasons: section is missing, never null.
     */
    static Map<String, Season> read(YamlConfiguration root, NamespacedKey key, Logger log) {
        Map<String, Season> seasons = new LinkedHashMap<>();

        ConfigurationSection section = root.getConfigurationSection("seasons");
        if (section == null) {
            log.warning("seasons.yml has no `seasons:` section - no season will run.");
            return Collections.unmodifiableMap(seasons);
        }

        // A TreeSet sorts and deduplicates the names collected from every season's mob-heads, so
        // the same name in three seasons is listed once.
        Set<String> unsupported = new TreeSet<>();
        for (String raw : section.getKeys(false)) {
            ConfigurationSection s = section.getConfigurationSection(raw);
            // Plain values directly under seasons: are not sections and are skipped without a
            // warning.
            if (s == null) continue;

            String id = raw.toLowerCase(Locale.ROOT);
            // The check runs after lower-casing, so "Winter" passes but "Winter Fest" fails on the
            // space.
            if (!id.matches("[a-z0-9_-]+")) {
                log.warning("seasons." + raw + ": a season key may only use letters, digits, - and _"
                        + " - this season was skipped.");
                continue;
            }
            // "Winter" and "winter" both become "winter"; the first one in file order is kept.
            if (seasons.containsKey(id)) {
                log.warning("seasons." + raw + " is there twice (keys are not case sensitive)"
                        + " - the second was skipped.");
                continue;
            }

            String path = "seasons." + raw;

            Window window = null;
            try {
                // An IllegalArgumentException from parsing either date leaves window null, so the
                // season is still loaded and only loses its calendar window.
                window = new Window(SeasonDate.parse(s.getString("from")), SeasonDate.parse(s.getString("to")));
            } catch (IllegalArgumentException e) {
                log.warning(path + ": " + e.getMessage() + " - the calendar cannot start this season;"
                        + " /seasons start still can.");
            }

            String iconName = s.getString("icon", "SUNFLOWER");
            // The name is trimmed and upper-cased before lookup, and a null name is turned into ""
            // first.
            Material icon = Material.matchMaterial(iconName == null ? "" : iconName.trim().toUpperCase(Locale.ROOT));
            // Air and materials that cannot be items also fall back to PAPER.
            if (icon == null || icon.isAir() || !icon.isItem()) {
                log.warning(path + ".icon '" + iconName + "' is not an item - showing PAPER.");
                icon = Material.PAPER;
            }

            // An empty name falls back to the key as written in the file, not the lower-cased id.
            String name = s.getString("name", raw);
            seasons.put(id, new Season(
                    id,
                    s.getBoolean("enabled", true),
                    name == null || name.isEmpty() ? raw : name,
                    icon,
                    window,
                    s.getBoolean("announce", true),
                    List.copyOf(s.getStringList("on-start")),
                    List.copyOf(s.getStringList("on-end")),
                    HeadsEffect.read(s.getConfigurationSection("mob-heads"), path + ".mob-heads", key, log, unsupported),
                    ParticleEffect.read(s.getConfigurationSection("particles"), path + ".particles", log),
                    SoundEffect.read(s.getConfigurationSection("sounds"), path + ".sounds", log),
                    BatEffect.read(s.getConfigurationSection("bats"), path + ".bats", log)));
        }

        // One line for all seasons, after the loop, rather than one per season.
        if (!unsupported.isEmpty()) {
            log.info("Not on this server version, skipped: " + String.join(", ", unsupported) + ".");
        }
        return Collections.unmodifiableMap(seasons);
    }
}
