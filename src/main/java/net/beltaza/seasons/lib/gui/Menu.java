/*
 * Base for chest menus: a subclass supplies the title, row count, drawing and click handling. open
 * creates the inventory with the menu as its holder, draws it and shows it. MenuListener routes
 * clicks back through that holder and checks isOwnedBy against the plugin found from the
 * subclass's jar. refresh redraws the same inventory, so it relies on open having created it.
 */
package net.beltaza.seasons.lib.gui;

import net.beltaza.seasons.lib.platform.Scheduler;
import net.beltaza.seasons.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A chest menu for one player. The inventory's holder is the menu itself, so
 * {@link MenuListener} recognises its clicks and hands them to {@link #onClick}.
 */
public abstract class Menu implements InventoryHolder {

    protected final Player viewer;
    /** The plugin whose jar holds the subclass - a menu of another plugin is left alone. */
    private final Plugin plugin;
    private Inventory inventory;

    protected Menu(Player viewer) {
        this.viewer = viewer;
        // Looks up the plugin by the concrete subclass, so menus of two plugins that share this
        // library are told apart.
        this.plugin = JavaPlugin.getProvidingPlugin(getClass());
    }

    protected abstract String title();

    protected abstract int rows();

    protected abstract void draw();

    protected abstract void onClick(InventoryClickEvent event);

    /** Creates the inventory, draws it and opens it for the viewer. */
    public void open() {
        // Rows are clamped to 1..6, so a rows() of 0 gives 9 slots and 8 gives 54; the title's &
        // codes become § codes.
        inventory = Bukkit.createInventory(this, Math.max(1, Math.min(6, rows())) * 9, Text.chat(title()));
        draw();
        viewer.openInventory(inventory);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** Draws the open inventory again, in place. */
    public void refresh() {
        draw();
    }

    /** Whether the click hit the menu's own slots rather than the player's inventory below. */
    protected boolean clickedTopInventory(InventoryClickEvent event) {
        // Compares by identity with the inventory that open made, so the player's own inventory
        // below never matches.
        return event.getClickedInventory() == inventory;
    }

    /** Runs the action a tick later on the viewer's thread: an inventory may not close inside its own click. */
    protected void spaeter(Runnable action) {
        // The one-tick wait runs on the global scheduler, then atEntity moves to the viewer's
        // thread; on Bukkit that hop runs at once, since later already runs on the main thread.
        Scheduler.later(plugin, () -> {
            try {
                Scheduler.atEntity(plugin, viewer, action);
            } catch (IllegalStateException gone) {
                // the viewer left meanwhile
            }
        }, 1L);
    }

    public boolean isOwnedBy(Plugin plugin) {
        return this.plugin == plugin;
    }

    /** Hides every part of the item's tooltip but its name and lore. */
    public static ItemStack displayOnly(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // Sets every ItemFlag the server knows, such as those hiding enchantments and
            // attributes; the item is changed in place and returned for chaining.
            meta.addItemFlags(ItemFlag.values());
            item.setItemMeta(meta);
        }
        return item;
    }
}
