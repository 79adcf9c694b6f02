// Stand-in for the Bukkit API's org.bukkit.Material: only the materials that the plugin's files and
// tests name.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, WATER, PAPER, SUNFLOWER, CARVED_PUMPKIN, JACK_O_LANTERN, PUMPKIN, SKELETON_SKULL,
    WITHER_SKELETON_SKULL, ZOMBIE_HEAD, PLAYER_HEAD, SNOWBALL, SNOW_BLOCK, ICE, EGG, RABBIT_FOOT,
    BLACK_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, BARRIER, CLOCK, LIME_DYE, GRAY_DYE,
    BAT_SPAWN_EGG, DIAMOND_HELMET;

    public static Material matchMaterial(String name) {
        // Trims here; Bukkit's turns whitespace into underscores, so ' clock ' matches only in
        // this stub.
        String upper = name.trim().toUpperCase(Locale.ROOT);
        if (upper.startsWith("MINECRAFT:")) upper = upper.substring("MINECRAFT:".length());
        try {
            return valueOf(upper);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    public boolean isAir() {
        return this == AIR;
    }

    public boolean isItem() {
        return this != AIR && this != WATER;
    }
}
