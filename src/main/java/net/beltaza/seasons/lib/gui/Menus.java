/*
 * Closes menus across the server. closeAll snapshots the online players, then on each player's own
 * thread tests the holder of the top inventory against the predicate. On Folia the open inventory
 * is therefore read only on the player's region thread.
 */
package net.beltaza.seasons.lib.gui;

import java.util.List;
import java.util.function.Predicate;

import net.beltaza.seasons.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

/** Operations on the menus that players have open. */
public final class Menus {

    private Menus() {}

    /** Closes the open inventory of every player whose top inventory's holder matches. */
    public static void closeAll(Plugin plugin, Predicate<InventoryHolder> which) {
        // The copy keeps the loop steady while players join or leave.
        for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
            try {
                Scheduler.atEntity(plugin, player, () -> {
                    if (which.test(player.getOpenInventory().getTopInventory().getHolder())) {
                        player.closeInventory();
                    }
                });
            } catch (IllegalStateException gone) {
                // the player left meanwhile
            }
        }
    }
}
