/*
 * Holds one season's ambient-sound settings after parsing, with every number already clamped to a
 * usable range. The read method builds it from a sounds: section. Without a section it returns the
 * shared OFF value. World names are stored lower-cased, so allows compares them regardless of
 * case. The entry list and world set are immutable copies.
 */
package net.beltaza.seasons;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.SoundCategory;
import org.bukkit.configuration.ConfigurationSection;

/**
 * The ambient sounds of a season - parsed from its sounds: section.
 */
record SoundEffect(boolean enabled, int everySeconds, double chance, boolean nightOnly,
        Set<String> worlds, SoundCategory category, double minDistance, double maxDistance,
        List<SoundEffect.Entry> list) {

    record Entry(String key, float volume, float pitch) {}

    /** The default for every season without a sounds: section. */
    static final SoundEffect OFF = new SoundEffect(false, 60, 0, false, Set.of(),
            SoundCategory.AMBIENT, 6, 12, List.of());

    /**
     * An empty world set means every world is allowed; the given name is lower-cased to match the
     * stored names.
     */
    boolean allows(String world) {
        return worlds.isEmpty() || worlds.contains(world.toLowerCase(Locale.ROOT));
    }

    static SoundEffect read(ConfigurationSection section, String path, Logger log) {
        if (section == null) {
            return OFF; // no section: no ambient sounds
        }

        // Entries keep their key order; children that are not sections, or that have a blank
        // sound, are dropped.
        List<Entry> list = new ArrayList<>();
        ConfigurationSection listed = section.getConfigurationSection("list");
        if (listed != null) {
            for (String id : listed.getKeys(false)) {
                ConfigurationSection s = listed.getConfigurationSection(id);
                if (s == null) {
                    continue;
                }
                String key = s.getString("sound", "");
                if (key == null || key.isBlank()) {
                    continue; // entries without a sound are skipped
                }
                // Volume is clamped to 0..4 and pitch to 0.5..2, so pitch 3 becomes 2 and volume
                // -1 becomes 0.
                list.add(new Entry(key.trim(),
                        (float) Math.max(0, Math.min(4, s.getDouble("volume", 0.6))),
                        (float) Math.max(0.5, Math.min(2, s.getDouble("pitch", 1)))));
            }
        }

        // Without an explicit enabled: true, the section stays off even when it lists sounds.
        boolean enabled = section.getBoolean("enabled", false);
        if (enabled && list.isEmpty()) {
            log.warning(path + " is on but `list:` has no sound.");
        }

        String categoryName = section.getString("category", "AMBIENT");
        SoundCategory category;
        try {
            // The name is trimmed and upper-cased, so "ambient " matches AMBIENT.
            category = SoundCategory.valueOf(categoryName.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            log.warning(path + ".category '" + categoryName + "' is unknown - using AMBIENT.");
            category = SoundCategory.AMBIENT;
        }

        Set<String> worlds = new HashSet<>();
        for (String world : section.getStringList("worlds")) {
            worlds.add(world.trim().toLowerCase(Locale.ROOT));
        }

        // Max is raised to at least min: distance-min 10 with distance-max 4 gives 10..10.
        double min = Math.max(0, section.getDouble("distance-min", 6));
        double max = Math.max(min, section.getDouble("distance-max", 12));

        // every-seconds is at least 1 and chance is clamped to 0..1, so chance 1.5 becomes 1.
        return new SoundEffect(
                enabled,
                Math.max(1, section.getInt("every-seconds", 40)),
                Math.max(0, Math.min(1, section.getDouble("chance", 0.5))),
                section.getBoolean("night-only", false),
                Set.copyOf(worlds),
                category,
                min,
                max,
                List.copyOf(list));
    }
}
