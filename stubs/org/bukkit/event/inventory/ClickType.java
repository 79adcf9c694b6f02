// Stand-in for the Bukkit API's org.bukkit.event.inventory.ClickType: how a slot was clicked.
package org.bukkit.event.inventory;

public enum ClickType {
    /**
     * Bukkit has more click types, such as MIDDLE, DROP and DOUBLE_CLICK.
     */
    LEFT, RIGHT, SHIFT_LEFT, SHIFT_RIGHT
}
