/*
 * Ties one configured menu item to its layout symbol and click action, and builds its ItemStack
 * anew on each draw through Items.read, so the values of that draw land in the name and lore.
 */
package net.beltaza.seasons.lib.gui;

import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.seasons.lib.item.Items;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

/**
 * One item of a menu file's {@code items:} section: where it goes ({@code symbol}), what it
 * does ({@code action}, may be {@code null}) and how it is built.
 */
public record ItemSpec(String name, char symbol, String action, ConfigurationSection section, Logger log) {

    /** The item, with the values put into its name and lore. */
    public ItemStack build(Map<String, String> values) {
        return Items.read(section, log, values);
    }
}
