// Stand-in for the Bukkit API's org.bukkit.entity.HumanEntity: a named living entity with its own
// inventory and an open view; with no menu open, the view's top is its crafting grid (held by it).
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;

public class HumanEntity extends LivingEntity implements InventoryHolder {

    private final String name;
    private final Inventory inventory = new Inventory(this, 36, "Inventory");
    private final InventoryView ownView = new InventoryView(new Inventory(this, 5, "Crafting"), inventory, "Crafting");
    private volatile InventoryView view = ownView;

    protected HumanEntity(EntityType type, Location at, UUID uuid, String name) {
        super(type, at, uuid);
        this.name = name;
    }

    public String getName() { return name; }

    @Override
    public Inventory getInventory() { return inventory; }

    public InventoryView getOpenInventory() { return view; }

    public InventoryView openInventory(Inventory top) {
        // No InventoryOpenEvent is fired, so this never returns null; Bukkit fires one and returns
        // null when a listener cancels it.
        closeInventory();
        view = new InventoryView(top, inventory, top.getTitle());
        getServer().print("[open " + name + "] " + top.getTitle() + " (" + top.getSize() + " slots)");
        return view;
    }

    public void closeInventory() {
        InventoryView open = view;
        if (open == ownView) return;
        view = ownView;
        getServer().print("[close " + name + "] " + open.getTitle());
    }
}
