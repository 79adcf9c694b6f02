// Stand-in for the Bukkit API's org.bukkit.inventory.EntityEquipment: a mob's helmet and the chance
// that it drops.
package org.bukkit.inventory;

import org.bukkit.Material;

public class EntityEquipment {

    private volatile ItemStack helmet;
    private volatile float helmetDropChance = 0.085f;

    /** A copy of the helmet; an AIR stack when there is none. */
    public ItemStack getHelmet() {
        ItemStack worn = helmet;
        return worn == null ? new ItemStack(Material.AIR) : worn.clone();
    }

    public void setHelmet(ItemStack item) { helmet = item == null || item.getType().isAir() ? null : item.clone(); }

    public float getHelmetDropChance() { return helmetDropChance; }

    public void setHelmetDropChance(float chance) { helmetDropChance = chance; }
}
