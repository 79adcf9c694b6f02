// Stand-in for the Bukkit API's org.bukkit.enchantments.Enchantment: only the enchantment the
// plugin uses for the glow of a running season's icon.
package org.bukkit.enchantments;

public class Enchantment {

    public static final Enchantment UNBREAKING = new Enchantment("UNBREAKING");

    private final String name;

    private Enchantment(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
