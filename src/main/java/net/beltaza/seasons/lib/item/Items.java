/*
 * Builds an ItemStack from a config section. The material is matched case-insensitively and the
 * amount clamped. Name and lore get their %key% values first and their colour codes after.
 */
package net.beltaza.seasons.lib.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.seasons.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Items described in a config file: {@code material}, {@code amount}, {@code name}, {@code lore}. */
public final class Items {

    private Items() {}

    /**
     * The item of a section, with the values put into its name and lore and the colours
     * translated; {@code null}, with a warning, when the material is missing or no item.
     */
    public static ItemStack read(ConfigurationSection section, Logger log, Map<String, String> values) {
        String raw = section.getString("material", "");
        // Trimmed and upper-cased before matching, so " diamond_sword " finds DIAMOND_SWORD; a
        // missing key gives "", which matches nothing.
        Material material = Material.matchMaterial(raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT));
        if (material == null || material.isAir() || !material.isItem()) {
            log.warning(section.getCurrentPath() + ".material '" + raw + "' is missing or not an item - left out.");
            return null;
        }
        // Amount is clamped to 1..64: 0 gives 1 and 100 gives 64, whatever the material's own
        // stack limit.
        ItemStack item = new ItemStack(material, Math.max(1, Math.min(64, section.getInt("amount", 1))));
        ItemMeta meta = item.getItemMeta();
        // Without meta the item keeps its material and amount, but name and lore are dropped
        // without a warning.
        if (meta == null) return item;
        String name = section.getString("name");
        // Values are put in before colours are translated, so & codes inside a value are coloured
        // too.
        if (name != null) meta.setDisplayName(Text.item(Text.apply(name, values)));
        List<String> lore = new ArrayList<>();
        for (String line : section.getStringList("lore")) lore.add(Text.apply(line, values));
        // An empty lore list leaves the stack's existing lore, which a new stack does not have.
        if (!lore.isEmpty()) meta.setLore(Text.lore(lore));
        item.setItemMeta(meta);
        return item;
    }
}
