package net.beltaza.seasons;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.beltaza.seasons.lib.gui.ItemSpec;
import net.beltaza.seasons.lib.gui.Menu;
import net.beltaza.seasons.lib.text.Text;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * The season overview: draws the layout from menu-seasons.yml, puts one icon per season into the
 * content slots and handles the clicks on them.
 */
final class SeasonsMenu extends Menu {

    private final MenuFile file;
    private final SeasonsPlugin plugin;
    /**
     * Rebuilt on every draw and holds only the slots that show a season, so a click anywhere else
     * falls through to the menu-seasons.yml actions.
     */
    private final Map<Integer, String> seasonAt = new HashMap<>(); // slot -> season id

    SeasonsMenu(Player viewer, SeasonsPlugin plugin) {
        super(viewer);
        this.plugin = plugin;
        this.file = plugin.menuFile();
    }

    @Override protected String title() {
        return Text.apply(file.title(), plugin.playerValues(viewer));
    }

    @Override protected int rows() {
        return file.rows();
    }

    @Override protected void draw() {
        Map<String, String> values = plugin.playerValues(viewer);
        file.config().render(getInventory(), values, file.contentSymbol());

        // Cleared first so that a slot whose season is gone no longer maps to it.
        seasonAt.clear();
        List<Season> seasons = plugin.seasonList();
        boolean admin = viewer.hasPermission(SeasonsPlugin.ADMIN);
        LocalDate today = plugin.today();

        ItemSpec fillerSpec = file.config().item("filler");
        List<Integer> slots = file.contentSlots();
        for (int i = 0; i < slots.size(); i++) {
            int slot = slots.get(i);
            // The index still advances, so a season whose slot is outside the inventory is simply
            // not shown.
            if (slot < 0 || slot >= getInventory().getSize()) continue;

            if (i >= seasons.size()) {
                // Content slots beyond the season list get the filler item (or stay empty).
                ItemStack filler = fillerSpec == null ? null : fillerSpec.build(values);
                // A filler that builds to air leaves the slot empty.
                getInventory().setItem(slot, filler == null || filler.getType().isAir() ? null : filler);
                continue;
            }
            Season season = seasons.get(i);
            getInventory().setItem(slot, plugin.seasonIcon(file, season, today, admin));
            seasonAt.put(slot, season.id());
        }
    }

    @Override protected void onClick(InventoryClickEvent event) {
        // Only clicks in the top inventory get this far, so getSlot matches the slot numbers used
        // in draw.
        if (!clickedTopInventory(event)) return;

        String season = seasonAt.get(event.getSlot());
        if (season != null) {
            if (!viewer.hasPermission(SeasonsPlugin.ADMIN)) {
                plugin.sound(viewer, "deny");
                return; // without permission the icons are shown, but clicks do nothing
            }
            // shift-click: back to automatic, right-click: stop, left-click: start
            Boolean mode = event.isShiftClick() ? null : event.isRightClick() ? Boolean.FALSE : Boolean.TRUE;
            plugin.force(viewer, season, mode);
            // Redraws so the icons show the new state at once.
            refresh();
            return;
        }

        String function = file.config().actionAt(event.getSlot());
        if (function == null) return;

        switch (function) {
            case "toggle" -> { plugin.toggle(viewer); refresh(); }
            case "close" -> spaeter(viewer::closeInventory);
            default -> { /* unknown action from menu-seasons.yml: nothing to do */ }
        }
    }
}
