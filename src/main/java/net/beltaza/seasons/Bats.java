package net.beltaza.seasons;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.beltaza.seasons.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.entity.Bat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.persistence.PersistentDataType;

/**
 * Bursts of short-lived bats where a mob died.
 *
 * <p>Tracks every spawned bat only to enforce {@link BatEffect#maxAlive()}.
 */
final class Bats {

    /** Slack left on top of {@code seconds} before a tracked bat stops counting toward the cap. */
    private static final long GRACE_MILLIS = 10_000L;

    private final SeasonsPlugin plugin;
    /**
     * Bat id mapped to its expiry time in epoch millis. Entries are removed both from the task
     * scheduled on the bat and from burst, which is why a concurrent map is used.
     */
    private final Map<UUID, Long> alive = new ConcurrentHashMap<>();

    Bats(SeasonsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Maybe spawns a burst of bats at {@code entity}'s location, per {@code effect} - a no-op
     * if disabled, filtered out by {@link BatEffect#onlyPlayerKills()}/{@link BatEffect#chance()},
     * or already at {@link BatEffect#maxAlive()}. Each bat is removed again after
     * {@link BatEffect#seconds()}.
     */
    void burst(LivingEntity entity, BatEffect effect, boolean byPlayer) {
        // The && binds first, so this returns when the effect is off, or when only player kills
        // count and this death was not one.
        if (!effect.enabled() || effect.onlyPlayerKills() && !byPlayer) {
            return;
        }
        if (ThreadLocalRandom.current().nextDouble() >= effect.chance()) {
            return;
        }
        // Stale entries are dropped before counting, so bats that are long gone do not use up
        // room.
        purge();
        int room = effect.maxAlive() - alive.size();
        if (room <= 0) {
            return;
        }
        // The burst is trimmed to what the cap allows: with max-alive 24, 22 alive and count 3,
        // two bats spawn.
        int count = Math.min(effect.count(), room);
        Location origin = entity.getLocation().add(0, 1, 0);
        World world = origin.getWorld();
        if (world == null) {
            return;
        }
        if (effect.particle() != null) {
            world.spawnParticle(effect.particle(), origin, 12, 0.3, 0.4, 0.3, 0.02);
        }
        if (!effect.sound().isEmpty()) {
            world.playSound(origin, effect.sound(), SoundCategory.HOSTILE, 1f, 1f);
        }

        // All bats of one burst share a single expiry.
        long expiresAt = System.currentTimeMillis() + effect.seconds() * 1000L;
        for (int index = 0; index < count; index++) {
            // The consumer runs before the bat enters the world, so its settings and tag are in
            // place when it first appears.
            Bat bat = world.spawn(origin, Bat.class, spawned -> {
                spawned.setPersistent(false);
                spawned.setInvulnerable(true);
                spawned.setAwake(true);
                spawned.setRemoveWhenFarAway(true);
                // This tag is what isOurs checks.
                spawned.getPersistentDataContainer().set(plugin.batKey(), PersistentDataType.BYTE, (byte) 1);
            });
            alive.put(bat.getUniqueId(), expiresAt);
            // Seconds times 20 ticks: 4 seconds is 80 ticks.
            Scheduler.later(plugin, () -> vanish(bat, effect), effect.seconds() * 20L);
        }
    }

    private void vanish(Bat bat, BatEffect effect) {
        try {
            // Runs on the bat's own scheduler rather than on the calling thread.
            Scheduler.atEntity(plugin, bat, () -> {
                if (bat.isValid()) {
                    if (effect.particle() != null) {
                        bat.getWorld().spawnParticle(effect.particle(), bat.getLocation(), 6, 0.15, 0.15, 0.15, 0.01);
                    }
                    bat.remove();
                }
                // Tracking ends whether or not the bat was still valid.
                alive.remove(bat.getUniqueId());
            });
        } catch (RuntimeException ignored) {
            // could not schedule on the bat; stop tracking it
            alive.remove(bat.getUniqueId());
        }
    }

    private void purge() {
        long now = System.currentTimeMillis();
        // An entry keeps counting until its expiry plus ten seconds, so a missed vanish cannot
        // hold the cap forever.
        alive.values().removeIf(expiresAt -> expiresAt + GRACE_MILLIS < now);
    }

    /**
     * Whether {@code entity} is one of {@link #burst}'s bats rather than a vanilla bat - the tag
     * alone answers it, with no tracking map to consult.
     */
    boolean isOurs(Entity entity) {
        return entity instanceof Bat && entity.getPersistentDataContainer()
                .has(plugin.batKey(), PersistentDataType.BYTE);
    }

    int alive() {
        purge();
        return alive.size();
    }

    /**
     * Removes every tracked bat. Under Folia they are not touched from here and are left to
     * expire on their own; only the tracking is cleared.
     */
    void shutdown() {
        if (Scheduler.folia()) {
            alive.clear();
            return;
        }
        for (UUID id : alive.keySet()) {
            // Bats that are no longer loaded come back null and are only untracked.
            Entity entity = Bukkit.getEntity(id);
            if (entity != null) {
                entity.remove();
            }
        }
        alive.clear();
    }
}
