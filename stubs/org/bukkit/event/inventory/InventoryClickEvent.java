// Stand-in for the Bukkit API's org.bukkit.event.inventory.InventoryClickEvent: a click on a raw
// slot of an open view; raw slots below the top inventory's size are in the top inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends Event implements Cancellable {

    private final InventoryView view;
    private final HumanEntity who;
    private final int rawSlot;
    private final ClickType click;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, HumanEntity who, int rawSlot, ClickType click) {
        this.view = view;
        this.who = who;
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public Inventory getInventory() { return view.getTopInventory(); }

    public Inventory getClickedInventory() {
        int top = view.getTopInventory().getSize();
        if (rawSlot < 0 || rawSlot >= top + view.getBottomInventory().getSize()) return null;
        return rawSlot < top ? view.getTopInventory() : view.getBottomInventory();
    }

    public InventoryView getView() { return view; }

    public HumanEntity getWhoClicked() { return who; }

    /** The slot within the clicked inventory. */
    public int getSlot() {
        int top = view.getTopInventory().getSize();
        // Bottom slots are only offset by the top's size; Bukkit's conversion also moves the
        // hotbar, so the raw slot right after the top maps to slot 9, not 0.
        return rawSlot < top ? rawSlot : rawSlot - top;
    }

    public int getRawSlot() { return rawSlot; }

    public ClickType getClick() { return click; }

    public boolean isLeftClick() { return click == ClickType.LEFT || click == ClickType.SHIFT_LEFT; }

    public boolean isRightClick() { return click == ClickType.RIGHT || click == ClickType.SHIFT_RIGHT; }

    public boolean isShiftClick() { return click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
