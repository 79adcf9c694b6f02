// Stand-in for the Bukkit API's org.bukkit.inventory.Inventory: a plain class holding the slots,
// the holder and the title it was created with.
package org.bukkit.inventory;

import java.util.Arrays;

public class Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() { return items.length; }

    /** The item in the slot, or null when it is empty. */
    public synchronized ItemStack getItem(int slot) { return items[slot]; }

    public synchronized void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.getType().isAir() ? null : item.clone();
    }

    public synchronized void clear() { Arrays.fill(items, null); }

    public InventoryHolder getHolder() { return holder; }

    /** The title given at creation, kept for the stand-in's printing. */
    public String getTitle() { return title; }
}
