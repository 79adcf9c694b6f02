/*
 * Reads a menu's layout rows, title, filler symbol and items from YAML once, then maps each slot
 * to an item through the character at that position. load cuts the layout to at most 6 rows, drops
 * items that cannot be built and indexes the rest by symbol. render fills an inventory slot by
 * slot from that index, and actionAt answers which action a clicked slot carries. Both use the
 * same bySymbol map and layout, so what a slot shows and what clicking it does always agree.
 */
package net.beltaza.seasons.lib.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.seasons.lib.item.Items;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;

/**
 * A menu file: the layout - a row a string, a slot a character - with its title and filler
 * symbol beside it, and the items of the top-level {@code items:} section.
 */
public final class MenuConfig {

    /** The rows of the layout; slot = row × 9 + column. */
    public record Layout(List<String> rows) {

        /**
         * Lists the slots where the symbol appears, in row order; characters past column 9 are
         * ignored, so a long row cannot spill into the next. Example: rows "#A#" and "A" with 'A'
         * give 1 and 9.
         */
        public List<Integer> slotsOf(char symbol) {
            List<Integer> slots = new ArrayList<>();
            for (int row = 0; row < rows.size(); row++) {
                String line = rows.get(row);
                for (int column = 0; column < Math.min(9, line.length()); column++) {
                    if (line.charAt(column) == symbol) slots.add(row * 9 + column);
                }
            }
            return slots;
        }

        /** The symbol at a slot, or a space where the layout has none. */
        char at(int slot) {
            // Example: slot 20 is row 2, column 2.
            int row = slot / 9;
            int column = slot % 9;
            // A row shorter than 9, or a slot below the last row, reads as a space; no item is
            // indexed under a space unless the filler symbol is one, so such slots render empty.
            if (row >= rows.size() || column >= rows.get(row).length()) return ' ';
            return rows.get(row).charAt(column);
        }
    }

    private final Layout layout;
    private final String title;
    private final char fillerSymbol;
    private final Map<String, ItemSpec> items;
    private final Map<Character, ItemSpec> bySymbol;

    private MenuConfig(Layout layout, String title, char fillerSymbol, Map<String, ItemSpec> items,
                       Map<Character, ItemSpec> bySymbol) {
        this.layout = layout;
        this.title = title;
        this.fillerSymbol = fillerSymbol;
        this.items = items;
        this.bySymbol = bySymbol;
    }

    /** Reads the layout at {@code layoutPath}; {@code title} and {@code filler-symbol} sit beside it. */
    public static MenuConfig load(YamlConfiguration yaml, String layoutPath, Logger log) {
        int dot = layoutPath.lastIndexOf('.');
        // The prefix keeps the dot: "menus.main.layout" gives "menus.main.", and a top-level path
        // gives "".
        String beside = dot < 0 ? "" : layoutPath.substring(0, dot + 1);

        // Copied into a mutable list; a missing path gives an empty list, and rows() then still
        // reports one row.
        List<String> rows = new ArrayList<>(yaml.getStringList(layoutPath));
        if (rows.size() > 6) {
            log.warning(layoutPath + " has " + rows.size() + " rows - a menu has at most 6, the rest is left out.");
            // subList is a view; List.copyOf further down makes the kept rows independent and
            // unmodifiable.
            rows = rows.subList(0, 6);
        }
        for (int row = 0; row < rows.size(); row++) {
            // Over-long rows are only warned about and kept as text; at and slotsOf never read
            // past column 9.
            if (rows.get(row).length() > 9) {
                log.warning(layoutPath + " row " + (row + 1) + " '" + rows.get(row)
                        + "' is longer than 9 slots - the rest of it is left out.");
            }
        }

        String filler = yaml.getString(beside + "filler-symbol", "#");
        // A blank filler-symbol falls back to '#'; only the first character counts, so "##" gives
        // '#'.
        char fillerSymbol = filler == null || filler.isEmpty() ? '#' : filler.charAt(0);

        Map<String, ItemSpec> items = new LinkedHashMap<>();
        Map<Character, ItemSpec> bySymbol = new HashMap<>();
        ConfigurationSection section = yaml.getConfigurationSection("items");
        if (section != null) {
            // Items are taken in the order the section keeps their keys, which decides who wins a
            // shared symbol.
            for (String name : section.getKeys(false)) {
                ConfigurationSection item = section.getConfigurationSection(name);
                // An item that cannot be built is named once here, then left out: its slots stay empty.
                if (item == null || Items.read(item, log, Map.of()) == null) continue;
                // An item without a symbol gets a space; it stays reachable by name through item()
                // but is placed nowhere.
                String symbol = item.getString("symbol", "");
                ItemSpec spec = new ItemSpec(name, symbol == null || symbol.isEmpty() ? ' ' : symbol.charAt(0),
                        item.getString("action"), item, log);
                items.put(name, spec);
                // putIfAbsent keeps the first item for a symbol; a later item with the same symbol
                // can only be reached by name.
                if (spec.symbol() != ' ') bySymbol.putIfAbsent(spec.symbol(), spec);
            }
        }
        // The filler symbol's slots take the item named filler, whatever symbol that item gives.
        if (items.containsKey("filler")) bySymbol.put(fillerSymbol, items.get("filler"));

        // A missing title becomes an empty string.
        return new MenuConfig(new Layout(List.copyOf(rows)), yaml.getString(beside + "title", ""),
                fillerSymbol, items, bySymbol);
    }

    public Layout layout() {
        return layout;
    }

    public char fillerSymbol() {
        return fillerSymbol;
    }

    public String title() {
        return title;
    }

    public int rows() {
        // Never 0, so a menu sized from it has at least 9 slots; load already keeps the layout at
        // 6 rows or fewer.
        return Math.max(1, layout.rows().size());
    }

    /** The item of that name, or {@code null}. */
    public ItemSpec item(String name) {
        return items.get(name);
    }

    /** The action of the item drawn at that slot, or {@code null}. */
    public String actionAt(int slot) {
        // A slot outside the layout reads as a space, so it has no action unless the filler symbol
        // is a space.
        ItemSpec spec = bySymbol.get(layout.at(slot));
        return spec == null ? null : spec.action();
    }

    /**
     * Sets each slot of the layout to its symbol's item, built with the values. The {@code skip}
     * slots are left to the caller; a symbol without an item leaves its slot empty.
     */
    public void render(Inventory inventory, Map<String, String> values, char skip) {
        // Bounded by both the inventory size and the layout, so slots beyond the layout are left
        // untouched.
        for (int slot = 0; slot < Math.min(inventory.getSize(), rows() * 9); slot++) {
            char symbol = layout.at(slot);
            // Skipped slots keep whatever the caller set there, before or after this call.
            if (symbol == skip) continue;
            ItemSpec spec = bySymbol.get(symbol);
            // Null clears the slot, so a redraw also removes an item whose symbol no longer maps;
            // every other slot gets a freshly built stack.
            inventory.setItem(slot, spec == null ? null : spec.build(values));
        }
    }
}
