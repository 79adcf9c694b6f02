// Stand-in for the Bukkit API's org.bukkit.entity.Item: a dropped item stack.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {

    private final ItemStack stack;

    public Item(Location at, ItemStack stack) {
        super(EntityType.ITEM, at);
        this.stack = stack;
    }

    public ItemStack getItemStack() { return stack; }
}
