package net.beltaza.seasons;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.beltaza.seasons.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * The seasonal-head machinery.
 *
 * <p>Puts a season's heads on mobs as they spawn, keeps the heads out of
 * the loot, strips them again when their season is over and, on a timer,
 * sets decorated sun-sensitive mobs on fire in daylight.</p>
 *
 * <p>Tracking is bounded: beyond {@code maxTracked} mobs further heads do
 * not burn, and a warning is logged once. Tracked mobs are dropped on
 * death, when they become invalid or lose their head, so the map follows
 * the world instead of growing with its history.</p>
 */
final class MobHeads implements Listener {

    /** Entity type names that burn in daylight. */
    private static final Set<String> SUN_SENSITIVE = Set.of("ZOMBIE", "ZOMBIE_VILLAGER", "DROWNED",
            "SKELETON", "STRAY", "BOGGED");

    /** Vanilla's helmet drop chance, restored when a head is stripped. */
    private static final float VANILLA_DROP_CHANCE = 0.085f;

    /** The fire a sunburn offers to the combustion event (8 seconds). */
    private static final int SUN_FIRE_TICKS = 160;

    /** The server's own {@code shouldBurnInDay()} per entity class, where it exists. */
    private static final ClassValue<Method> SHOULD_BURN = new ClassValue<>() {
        // ClassValue caches the lookup once per runtime entity class, including the null answer,
        // so getMethod is not repeated for every sunburn check.
        @Override
        protected Method computeValue(Class<?> type) {
            try {
                return type.getMethod("shouldBurnInDay");
            } catch (NoSuchMethodException missing) {
                return null; // this server has no such method
            }
        }
    };

    private final SeasonsPlugin plugin;

    /** Season-decorated mobs, keyed by uuid. */
    private final Map<UUID, Tracked> tracked = new ConcurrentHashMap<>();
    /** The scan pass counter. */
    private final AtomicLong round = new AtomicLong();

    /**
     * Holds the live entity reference, so the timer can visit the mob without looking it up by
     * uuid.
     */
    static final class Tracked {
        final LivingEntity mob;
        /** The season that put the head on - each mob burns by its own calendar. */
        final String season;
        final boolean sunSensitive;
        /** Scan pass that last saw the mob (Folia housekeeping only). */
        volatile long seen;

        Tracked(LivingEntity mob, String season, boolean sunSensitive, long seen) {
            this.mob = mob;
            this.season = season;
            this.sunSensitive = sunSensitive;
            this.seen = seen;
        }
    }

    /** Timer runs so far. */
    private long cycle;
    /** Worlds in full sun, published for the folia visits - rebuilt every cycle. */
    private volatile Set<UUID> sunnyWorlds = Set.of();
    private volatile int maxTracked = 5000;
    private final AtomicBoolean fullWarned = new AtomicBoolean();
    private Scheduler.Task timer;

    MobHeads(SeasonsPlugin plugin) {
        this.plugin = plugin;
    }

    // ==================================================================
    // Dressing mobs as they spawn
    // ==================================================================

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent event) {
        // MONITOR with ignoreCancelled means only spawns that actually go through are dressed.
        decorate(event.getEntity(), event.getSpawnReason());
    }

    /**
     * Dresses one mob: resolves the season the rules give it, rolls the
     * head, puts it on and registers the mob for that season.
     *
     * @return {@code true} when a head was put on
     */
    boolean decorate(LivingEntity entity, CreatureSpawnEvent.SpawnReason reason) {
        Season season = plugin.headsFor(entity.getType(), reason, entity.getWorld().getName());
        if (season == null) {
            return false;
        }
        HeadsEffect effect = season.heads();
        EntityEquipment gear = entity.getEquipment();
        if (gear == null) {
            return false;
        }
        ItemStack existing = gear.getHelmet();
        if (existing != null && !existing.getType().isAir() && !effect.replaceExisting()) {
            return false; // keep the helmet the mob already wears
        }
        // nextDouble is in [0,1), so a chance of 0 never dresses, 1 always does, and 0.25 dresses
        // about one spawn in four.
        if (ThreadLocalRandom.current().nextDouble() >= effect.chance()) {
            return false;
        }
        ItemStack head = effect.pick(ThreadLocalRandom.current());
        if (head == null) {
            return false;
        }
        gear.setHelmet(head);
        // The loot handlers below still filter decor heads, so they also cover a head that ends up
        // in the drops another way.
        gear.setHelmetDropChance(0f); // the head never drops
        // The tag is set even when tracking is full; death, chunk-load and strip logic all
        // recognise the mob by this tag rather than by the map.
        entity.getPersistentDataContainer().set(plugin.seasonKey(), PersistentDataType.STRING, season.id());
        track(entity, season.id());
        return true;
    }

    private void track(LivingEntity mob, String seasonId) {
        // A cap against monster farms: beyond it, further heads simply
        // do not burn - said once, in the log.
        if (tracked.size() >= maxTracked && !tracked.containsKey(mob.getUniqueId())) {
            // fullWarned is never reset here, so the warning appears at most once per MobHeads
            // instance.
            if (fullWarned.compareAndSet(false, true)) {
                plugin.getLogger().warning("More than " + maxTracked + " decorated mobs at once - the rest"
                        + " do not burn in daylight (performance.max-tracked-mobs in settings.yml).");
            }
            return;
        }
        boolean sunSensitive = SUN_SENSITIVE.contains(mob.getType().name());
        // Starting seen at the current pass counts the mob as seen now, so the Folia three-pass
        // rule does not drop it at once.
        tracked.put(mob.getUniqueId(), new Tracked(mob, seasonId, sunSensitive, round.get()));
    }

    /** Number of tracked mobs. */
    int trackedCount() {
        return tracked.size();
    }

    // ==================================================================
    // Keeping the loot clean
    // ==================================================================

    /** Removes decor heads from the drops of any death. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onDeathDrops(EntityDeathEvent event) {
        // LOWEST runs before other plugins handle the drops, and it applies to every death, not
        // only tracked mobs.
        event.getDrops().removeIf(plugin::isDecor);
    }

    /** Cancels any item entity that would carry a decor head. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onItemSpawn(ItemSpawnEvent event) {
        // Catches decor heads that reach the world other than through death drops.
        if (plugin.isDecor(event.getEntity().getItemStack())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(EntityDeathEvent event) {
        LivingEntity mob = event.getEntity();
        String seasonId = mob.getPersistentDataContainer().get(plugin.seasonKey(), PersistentDataType.STRING);
        if (seasonId == null) {
            return;
        }
        // The mob is untracked whether or not its season still runs.
        tracked.remove(mob.getUniqueId());
        // Bats burst only while the mob's season is running.
        Season season = plugin.runningSeason(seasonId);
        if (season != null) {
            plugin.bats().burst(mob, season.bats(), mob.getKiller() != null);
        }
    }

    // ==================================================================
    // Cleaning chunks back up
    // ==================================================================

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        for (Entity found : event.getEntities()) {
            if (plugin.bats().isOurs(found)) {
                // a leftover bat of ours - remove it
                Scheduler.atEntity(plugin, found, found::remove);
                continue;
            }
            if (!(found instanceof LivingEntity mob)) {
                continue;
            }
            String seasonId = mob.getPersistentDataContainer().get(plugin.seasonKey(), PersistentDataType.STRING);
            if (seasonId == null) {
                continue; // not decorated by us
            }
            Season season = plugin.runningSeason(seasonId);
            if (season != null) {
                // Reloaded mobs are tracked again, subject to the same cap.
                track(mob, seasonId); // a running season's decor lives on
                continue;
            }
            // A season id that is no longer declared gives null and falls through to stripping.
            Season declared = plugin.season(seasonId);
            if (declared != null && !declared.heads().removeAfter()) {
                continue; // this season keeps its heads after it ends
            }
            // The season is over - take its head off.
            Scheduler.atEntity(plugin, mob, () -> strip(mob));
        }
    }

    /** Removes a season's head and tag from a mob and stops tracking it. */
    void strip(LivingEntity mob) {
        EntityEquipment gear = mob.getEquipment();
        // Only a decor helmet is taken off; any other helmet stays, but the tag and tracking are
        // removed either way.
        if (gear != null && plugin.isDecor(gear.getHelmet())) {
            gear.setHelmet(null);
            // Undoes the 0 drop chance that decorate set.
            gear.setHelmetDropChance(VANILLA_DROP_CHANCE);
        }
        mob.getPersistentDataContainer().remove(plugin.seasonKey());
        tracked.remove(mob.getUniqueId());
    }

    /**
     * A season ended - strip the heads of its tracked mobs; mobs in
     * unloaded chunks are cleaned on their next load.
     */
    void seasonEnded(String seasonId, Season season) {
        // A null season, meaning unknown, is stripped like one with removeAfter on.
        if (season != null && !season.heads().removeAfter()) {
            return;
        }
        // Only that season's mobs - the others are still out in the world.
        for (Tracked card : tracked.values()) {
            // The conditional remove lets only one caller schedule the strip, and it leaves alone
            // a newer card stored for the same uuid.
            if (card.season.equals(seasonId) && tracked.remove(card.mob.getUniqueId(), card)) {
                // on whichever thread owns the entity
                try {
                    Scheduler.atEntity(plugin, card.mob, () -> strip(card.mob));
                } catch (RuntimeException retired) {
                    // the entity is gone - its chunk is cleaned when it loads again
                }
            }
        }
    }

    // ==================================================================
    // Letting the sun in
    // ==================================================================

    void start(long periodTicks, int maxMobs) {
        stop();
        // Floor of 100: a configured 20 becomes 100.
        maxTracked = Math.max(100, maxMobs);
        // Stopping first keeps a restart from leaving two timers running.
        timer = Scheduler.timer(plugin, this::cycle, periodTicks, periodTicks);
    }

    void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void cycle() {
        cycle++;
        Set<UUID> sunny = new HashSet<>();
        // With no season burning in daylight, no world is sunny and the visits only do
        // housekeeping.
        if (plugin.anyDaylightBurning()) {
            for (World world : Bukkit.getWorlds()) {
                if (sunny(world)) {
                    sunny.add(world.getUID());
                }
            }
        }
        // Published before any visit is scheduled, so Folia tasks read this cycle's worlds.
        sunnyWorlds = sunny;
        // With a 20-tick period and no sun, mobs are visited every 160 ticks.
        if (sunny.isEmpty() && cycle % 8 != 0) {
            // No sun anywhere: the mobs are only checked every 8th cycle.
            return;
        }
        // The pass counter only advances on cycles that actually visit.
        long now = round.incrementAndGet();
        boolean folia = Scheduler.folia();
        for (Tracked card : tracked.values()) {
            if (!folia) {
                visit(card, now);
                continue;
            }
            // On Folia each visit runs on the entity's own thread; a mob
            // not seen for three passes is dropped.
            if (card.seen < now - 3) {
                tracked.remove(card.mob.getUniqueId(), card);
                continue;
            }
            try {
                Scheduler.atEntity(plugin, card.mob, () -> visit(card, now));
            } catch (RuntimeException retired) {
                // the entity is gone
                tracked.remove(card.mob.getUniqueId(), card);
            }
        }
    }

    private void visit(Tracked card, long pass) {
        LivingEntity mob = card.mob;
        // An invalid mob, dead or unloaded, is untracked without touching its equipment.
        if (!mob.isValid()) {
            tracked.remove(mob.getUniqueId(), card);
            return;
        }
        // Seen is written before the head check, on the entity's thread.
        card.seen = pass;
        EntityEquipment gear = mob.getEquipment();
        if (gear == null || !plugin.isDecor(gear.getHelmet())) {
            // the head is gone - stop tracking
            tracked.remove(mob.getUniqueId(), card);
            return;
        }
        if (card.sunSensitive
                && sunnyWorlds.contains(mob.getWorld().getUID())
                && plugin.burnsInDaylight(card.season)) {
            sunburn(mob);
        }
    }

    static boolean sunny(World world) {
        if (world.getEnvironment() != World.Environment.NORMAL) {
            return false;
        }
        long clock = world.getTime();
        // daytime: before dusk (12300) or after dawn (23850), and no rain
        return (clock < 12_300L || clock > 23_850L) && !world.hasStorm();
    }

    /** Sets the mob on fire unless its own state says otherwise. */
    private void sunburn(LivingEntity mob) {
        // Already burning.
        if (mob.getFireTicks() > 0) {
            return;
        }
        if (mob.isInWater() || !paperLetsBurn(mob)) {
            // in water, or the server says this mob does not burn
            return;
        }
        // Only under open sky.
        if (mob.getEyeLocation().getBlock().getLightFromSky() < 15) {
            return;
        }
        // Other plugins may cancel the combustion or change its seconds.
        EntityCombustEvent combust = new EntityCombustEvent(mob, SUN_FIRE_TICKS / 20);
        Bukkit.getPluginManager().callEvent(combust);
        if (combust.isCancelled()) {
            return;
        }
        mob.setFireTicks(combust.getDuration() * 20);
    }

    /**
     * Asks the server's own {@code shouldBurnInDay()} where it exists;
     * without it, or when the call fails or answers something other than
     * a Boolean, the mob burns.
     */
    private static boolean paperLetsBurn(LivingEntity mob) {
        Method shouldBurn = SHOULD_BURN.get(mob.getClass());
        if (shouldBurn == null) {
            return true; // no such method: burn
        }
        try {
            Object answer = shouldBurn.invoke(mob);
            // A false Boolean is the only answer that stops the burn.
            return !(answer instanceof Boolean flag) || flag; // a non-Boolean answer counts as yes
        } catch (ReflectiveOperationException | RuntimeException failed) {
            return true; // a failed call counts as yes
        }
    }
}
