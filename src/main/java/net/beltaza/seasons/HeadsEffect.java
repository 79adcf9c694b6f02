package net.beltaza.seasons;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.logging.Logger;

import net.beltaza.seasons.lib.item.Items;

import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * One season's mob-head effect, read from the {@code mob-heads:} section of {@code seasons.yml}.
 *
 * <p>Everything here is immutable and resolved up front, so the spawn check parses no strings.
 */
record HeadsEffect(boolean enabled, double chance, Set<EntityType> mobs, Set<CreatureSpawnEvent.SpawnReason> reasons,
                   Set<String> worlds, boolean replaceExisting, boolean burnInDaylight, boolean removeAfter,
                   List<Head> heads, int totalWeight) {

    /** {@code weight} is relative - {@code 5, 3, 2} means "5 in 10 of these". */
    record Head(ItemStack item, int weight) { }

    /** What a season gets when {@code mob-heads:} is absent. */
    static final HeadsEffect OFF = new HeadsEffect(false, 0, Set.of(), Set.of(), Set.of(),
            false, false, true, List.of(), 0);

    /** Whether this season can hand out a head for this spawn - checked before {@code chance}. */
    boolean accepts(EntityType mob, CreatureSpawnEvent.SpawnReason reason, String world) {
        // An empty worlds set allows every world. Names are stored in lower case, so the world is
        // lower-cased before the lookup.
        return enabled
                && totalWeight > 0
                && mobs.contains(mob)
                && reasons.contains(reason)
                && (worlds.isEmpty() || worlds.contains(world.toLowerCase(Locale.ROOT)));
    }

    /** Weighted choice; returns a copy of the chosen item, or {@code null} if there is none. */
    ItemStack pick(Random random) {
        if (totalWeight <= 0) {
            return null;
        }
        // The roll is in [0, total) and each weight is subtracted in list order. With weights 5,
        // 3, 2, rolls 0-4 pick the first head, 5-7 the second and 8-9 the third; a roll of 6 goes
        // 6-5=1, then 1-3=-2, which picks the second.
        int roll = random.nextInt(totalWeight);
        for (Head head : heads) {
            roll -= head.weight();
            if (roll < 0) {
                // A copy, so changes the caller makes never reach the shared template.
                return head.item().clone();
            }
        }
        // Fallback should the total not match the weights.
        return heads.get(heads.size() - 1).item().clone();
    }

    /**
     * Reads one {@code mob-heads:} block. Warnings name {@code path}; names this server does not
     * know are added to {@code unknown}.
     */
    static HeadsEffect read(ConfigurationSection section, String path, NamespacedKey marker, Logger log,
                            Set<String> unknown) {
        if (section == null) {
            return OFF;
        }
        boolean enabled = section.getBoolean("enabled", false);

        double chance = section.getDouble("chance", 0.50);
        // Written as a negated range test because every comparison with NaN is false.
        if (!(chance >= 0 && chance <= 1)) {
            // also catches NaN, which a min/max clamp would let through.
            log.warning(path + ".chance " + chance + " is not between 0 and 1 - using "
                    + Math.max(0, Math.min(1, Double.isNaN(chance) ? 0.50 : chance)) + ".");
            chance = Math.max(0, Math.min(1, Double.isNaN(chance) ? 0.50 : chance));
        }

        Set<EntityType> mobs = new HashSet<>();
        for (String raw : section.getStringList("mobs")) {
            try {
                mobs.add(EntityType.valueOf(raw.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                // Unknown names are collected for the caller instead of being warned about one by
                // one here.
                unknown.add(raw.trim().toUpperCase(Locale.ROOT));
            }
        }

        Set<CreatureSpawnEvent.SpawnReason> reasons = new HashSet<>();
        for (String raw : section.getStringList("spawn-reasons")) {
            try {
                reasons.add(CreatureSpawnEvent.SpawnReason.valueOf(raw.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                unknown.add(raw.trim().toUpperCase(Locale.ROOT));
            }
        }

        Set<String> worlds = new HashSet<>();
        for (String raw : section.getStringList("worlds")) {
            // Lower-cased to match the lookup in accepts.
            worlds.add(raw.trim().toLowerCase(Locale.ROOT));
        }

        List<Head> heads = new ArrayList<>();
        int totalWeight = 0;
        ConfigurationSection list = section.getConfigurationSection("heads");
        if (list != null) {
            for (String name : list.getKeys(false)) {
                ConfigurationSection entry = list.getConfigurationSection(name);
                // Keys that are not sections themselves are skipped silently.
                if (entry == null) {
                    continue;
                }
                // A missing weight counts as 1.
                int weight = entry.getInt("weight", 1);
                if (weight <= 0) {
                    // a head without a positive weight is left out
                    continue;
                }
                ItemStack head = Items.read(entry, log, Map.of());
                if (head == null) {
                    continue;
                }
                // One head per pick, whatever amount the entry gives.
                head.setAmount(1);
                ItemMeta meta = head.getItemMeta();
                if (meta == null) {
                    log.warning(path + ".heads." + name + ": " + head.getType()
                            + " cannot carry the mark that keeps it from dropping - skipped.");
                    continue; // a head you cannot mark would drop like a real one
                }
                // This marker is what tells a granted head apart from a real one.
                meta.getPersistentDataContainer().set(marker, PersistentDataType.BYTE, (byte) 1);
                head.setItemMeta(meta);
                heads.add(new Head(head, weight));
                totalWeight += weight;
            }
        }

        // These warnings only appear for an enabled effect; a disabled one may be left incomplete
        // without noise.
        if (enabled && heads.isEmpty()) {
            log.warning(path + " is on but has no usable `heads:` - no mob gets one.");
        }
        if (enabled && mobs.isEmpty()) {
            log.warning(path + " is on but `mobs:` names no mob this server knows - no mob gets one.");
        }
        if (enabled && reasons.isEmpty()) {
            log.warning(path + " is on but `spawn-reasons:` is empty - no mob gets one.");
        }

        // The copies make every collection immutable, as the record requires.
        return new HeadsEffect(enabled, chance, Set.copyOf(mobs), Set.copyOf(reasons), Set.copyOf(worlds),
                section.getBoolean("replace-existing-helmet", false),
                section.getBoolean("burn-in-daylight", true),
                section.getBoolean("remove-when-season-ends", true),
                List.copyOf(heads), totalWeight);
    }
}
