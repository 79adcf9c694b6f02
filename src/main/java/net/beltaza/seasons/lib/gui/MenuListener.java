/*
 * Registered once per plugin, it cancels every click and drag in that plugin's menus and forwards
 * clicks to the menu. Clicks in the top inventory also play the plugin's menu-click sound. Sounds
 * live in a static map keyed by plugin, so none play before useSounds is called, and a later call
 * replaces the entry.
 */
package net.beltaza.seasons.lib.gui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.seasons.lib.sound.Sounds;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.plugin.Plugin;

/**
 * Keeps the items of a plugin's menus where they are and hands each click to its menu.
 */
public final class MenuListener implements Listener {

    /** The sounds each plugin's menus click with; set again on every reload. */
    private static final Map<Plugin, Sounds> SOUNDS = new ConcurrentHashMap<>();

    private final Plugin plugin;

    public MenuListener(Plugin plugin) {
        this.plugin = plugin;
    }

    public static void useSounds(Plugin plugin, Sounds sounds) {
        SOUNDS.put(plugin, sounds);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // Checks the holder of the open view's top inventory, so clicks in the player's own
        // inventory under a menu also land here; menus of other plugins sharing this library are
        // skipped.
        if (!(event.getInventory().getHolder() instanceof Menu menu) || !menu.isOwnedBy(plugin)) return;
        // Every click is cancelled, in the menu and in the player's own inventory below it, so no
        // item is taken out or put in.
        event.setCancelled(true);
        if (menu.clickedTopInventory(event) && event.getWhoClicked() instanceof Player player) {
            // Silent until useSounds has run for this plugin, and silent too when the config has
            // no menu-click event.
            Sounds sounds = SOUNDS.get(plugin);
            if (sounds != null) sounds.play(player, "menu-click");
        }
        // Called for clicks in both inventories, already cancelled; telling them apart is left to
        // the menu.
        menu.onClick(event);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof Menu menu && menu.isOwnedBy(plugin)) {
            event.setCancelled(true);
        }
    }
}
