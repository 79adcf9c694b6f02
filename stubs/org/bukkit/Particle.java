// Stand-in for the Bukkit API's org.bukkit.Particle: the particles the plugin's files and tests
// name, each with the type of the extra data it needs.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public enum Particle {
    SNOWFLAKE, FLAME, SOUL_FIRE_FLAME, LARGE_SMOKE, POOF, SMOKE, END_ROD, CHERRY_LEAVES, HEART, WITCH,
    FIREWORK,
    DUST(DustOptions.class),
    ENTITY_EFFECT(Color.class),
    ITEM(ItemStack.class),
    // The real BLOCK takes block data; a material is the smallest stand-in for that.
    BLOCK(Material.class);

    private final Class<?> dataType;

    Particle() {
        this(Void.class);
    }

    Particle(Class<?> dataType) {
        this.dataType = dataType;
    }

    public Class<?> getDataType() {
        return dataType;
    }

    public static class DustOptions {

        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }

        public Color getColor() {
            return color;
        }

        public float getSize() {
            return size;
        }
    }
}
