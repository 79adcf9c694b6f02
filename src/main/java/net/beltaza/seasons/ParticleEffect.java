/*
 * Parses a season's particle config section into an immutable effect and draws each layer as one
 * spawnParticle call around a viewer. read walks the layers subsection and resolves each entry
 * through layer, which looks up the particle, builds its colour or dust data with color, and
 * clamps the numbers. An unusable layer is logged and skipped instead of failing the whole season.
 * allows filters by lower-cased world name.
 */
package net.beltaza.seasons;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * A season's particle effect, parsed once at (re)load.
 *
 * <p>Each layer is shown as one burst every {@link #everyTicks} ticks
 * around a player.</p>
 */
record ParticleEffect(boolean enabled, int everyTicks, boolean nightOnly, boolean outdoorsOnly,
        Set<String> worlds, List<Layer> layers) {

    /**
     * Returned by read when the section is null: disabled, with no layers and no world filter.
     */
    static final ParticleEffect OFF = new ParticleEffect(false, 20, false, false, Set.of(), List.of());

    /** One particle layer of a season's effect. */
    record Layer(Particle particle, Object data, int count, double radius,
                 double minHeight, double maxHeight, double speed) {

        /** One burst of this layer around a location. */
        void show(Player viewer, Location centre) {
            double x = centre.getX();
            // The cloud is centred halfway up the height band: with height-min 0 and height-max 3
            // it sits 1.5 above the centre, and drift is 1.5.
            double y = centre.getY() + (minHeight + maxHeight) / 2.0;
            double z = centre.getZ();
            // the offset parameters are the spread of the spawn cloud
            double spread = radius / 2.0;
            double drift = (maxHeight - minHeight) / 2.0;
            viewer.spawnParticle(particle, x, y, z, count, spread, drift, spread, speed, data);
        }
    }

    boolean allows(String worldName) {
        // Names in worlds were lower-cased by read, so matching ignores case; an empty set lets
        // every world through.
        return worlds.isEmpty() || worlds.contains(worldName.toLowerCase(Locale.ROOT));
    }

    static ParticleEffect read(ConfigurationSection section, String path, Logger log) {
        if (section == null) {
            return OFF;
        }
        List<Layer> layers = new ArrayList<>();
        ConfigurationSection layerSections = section.getConfigurationSection("layers");
        if (layerSections != null) {
            for (String key : layerSections.getKeys(false)) {
                ConfigurationSection layer = layerSections.getConfigurationSection(key);
                if (layer == null) {
                    continue;
                }
                // The path grows per layer so each warning names the exact entry, such as
                // particles.layers.snow.
                Layer resolved = layer(layer, path + ".layers." + key, log);
                if (resolved != null) {
                    layers.add(resolved);
                }
            }
        }
        boolean enabled = section.getBoolean("enabled", false);
        // The effect is still returned enabled, but with no layers it shows nothing.
        if (enabled && layers.isEmpty()) {
            log.warning(path + " is on but has no usable `layers:`.");
        }
        Set<String> worlds = new HashSet<>();
        for (String world : section.getStringList("worlds")) {
            worlds.add(world.trim().toLowerCase(Locale.ROOT));
        }
        // every-ticks has a floor of 5, so 2 becomes 5; the copies make both collections
        // unmodifiable.
        return new ParticleEffect(enabled, Math.max(5, section.getInt("every-ticks", 20)),
                section.getBoolean("night-only", false), section.getBoolean("outdoors-only", false),
                Set.copyOf(worlds), List.copyOf(layers));
    }

    private static Layer layer(ConfigurationSection layer, String path, Logger log) {
        String type = layer.getString("type", "");
        Particle particle;
        try {
            // A missing type defaults to the empty string, which valueOf also rejects, so that
            // layer is skipped as well.
            particle = Particle.valueOf(type.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            // Particle names differ between versions - skip the layer.
            log.warning(path + ": particle '" + type + "' does not exist on this server version"
                    + " - layer skipped.");
            return null;
        }
        Object data = null;
        Class<?> need = particle.getDataType();
        // A data type of Void means the particle takes no data, so data stays null and color is
        // never read.
        if (need != Void.class) {
            Color colour = color(layer.getString("color", "#FFFFFF"), path, log);
            if (need == Particle.DustOptions.class) {
                // Dust size is held between 0.1 and 4.0, so 10 becomes 4.0.
                data = new Particle.DustOptions(colour,
                        (float) Math.max(0.1, Math.min(4.0, layer.getDouble("size", 1.0))));
            } else if (need == Color.class) {
                data = colour;
            } else {
                // other data types cannot be set from the config
                log.warning(path + ": " + particle + " needs extra data SKSeasons cannot set"
                        + " (" + need.getSimpleName() + ") - pick another particle. Layer skipped.");
                return null;
            }
        }
        // count is clamped to 1..200 and radius to 0..32, so radius 50 gives a spread of 16.
        int count = Math.max(1, Math.min(200, layer.getInt("count", 5)));
        double radius = Math.max(0.0, Math.min(32.0, layer.getDouble("radius", 8.0)));
        double minH = layer.getDouble("height-min", 0.0);
        double maxH = layer.getDouble("height-max", 3.0);
        // Reversed bounds are swapped so drift is never negative: min 4 and max 1 become 1 and 4.
        if (maxH < minH) {
            double swap = minH;
            minH = maxH;
            maxH = swap;
        }
        double speed = Math.max(0.0, layer.getDouble("speed", 0.0));
        return new Layer(particle, data, count, radius, minH, maxH, speed);
    }

    /** Parses {@code #RRGGBB} (or bare hex), falling back to white with a warning. */
    static Color color(String hex, String path, Logger log) {
        String text = hex == null ? "" : hex.trim();
        if (text.startsWith("#")) {
            text = text.substring(1);
        }
        try {
            // The mask keeps the low 24 bits: 1FF0000 gives FF0000, and -1 gives FFFFFF. Empty or
            // non-hex text throws and falls back to white.
            return Color.fromRGB(Integer.parseInt(text, 16) & 0xFFFFFF);
        } catch (NumberFormatException broken) {
            log.warning(path + ".color '" + hex + "' is not #RRGGBB - using white.");
            return Color.WHITE;
        }
    }
}
