/*
 * Reads the sounds: section once into a map from event name to sound key, volume and pitch. It
 * plays an event to one player at the player's location. Unknown or silent events do nothing, so
 * callers can name events that the config leaves out.
 */
package net.beltaza.seasons.lib.sound;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.SoundCategory;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * The feedback sounds of the {@code sounds:} section: each event with its {@code sound}
 * key, {@code volume} and {@code pitch}.
 */
public final class Sounds {

    private record Sound(String key, float volume, float pitch) {}

    private final Map<String, Sound> events = new HashMap<>();

    /** {@code section} may be {@code null}: then no event plays anything. */
    public Sounds(ConfigurationSection section) {
        if (section == null) return;
        for (String event : section.getKeys(false)) {
            ConfigurationSection s = section.getConfigurationSection(event);
            // An entry that is not a section, such as a plain string, yields no key and is
            // skipped.
            String key = s == null ? null : s.getString("sound", "");
            // An event without a sound stays silent.
            if (key == null || key.isBlank()) continue;
            // Volume and pitch default to 1.0 when absent; the key is passed on as text, not
            // matched against a fixed list.
            events.put(event, new Sound(key.trim(),
                    (float) s.getDouble("volume", 1.0), (float) s.getDouble("pitch", 1.0)));
        }
    }

    /** Plays the event's sound to the player, where the player stands. */
    public void play(Player player, String event) {
        Sound sound = events.get(event);
        if (sound != null) {
            // Played in the MASTER category, so the player's master volume governs it.
            player.playSound(player.getLocation(), sound.key(), SoundCategory.MASTER, sound.volume(), sound.pitch());
        }
    }
}
