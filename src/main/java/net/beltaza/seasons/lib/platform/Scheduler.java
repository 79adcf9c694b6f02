/*
 * Chooses once, when the class loads, between Folia's region schedulers and the Bukkit scheduler.
 * It offers repeating, delayed, per-entity and global runs on both. Menu and Menus rely on
 * atEntity throwing IllegalStateException when Folia refuses the entity, and catch it.
 */
package net.beltaza.seasons.lib.platform;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Timers and thread hops that work the same on Bukkit/Paper and on Folia. On Bukkit
 * everything runs on the main thread; on Folia global work runs on the global region and
 * entity work on the entity's own region thread.
 */
public final class Scheduler {

    /** A scheduled repetition that can be stopped. */
    public interface Task {
        void cancel();
    }

    private Scheduler() {}

    /** Looked up once: Folia is the server that has the regionised server class. */
    private static final boolean FOLIA = detectFolia();

    private static boolean detectFolia() {
        try {
            // Only whether the class resolves is used; nothing else from it is touched.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException notFolia) {
            return false;
        }
    }

    public static boolean folia() {
        return FOLIA;
    }

    /** Runs {@code run} every {@code period} ticks, the first time after {@code delay}. */
    public static Task timer(Plugin plugin, Runnable run, long delay, long period) {
        if (FOLIA) {
            // Folia's global scheduler refuses delays and periods under one tick.
            ScheduledTask task = Bukkit.getGlobalRegionScheduler()
                    .runAtFixedRate(plugin, t -> run.run(), Math.max(1, delay), Math.max(1, period));
            // The method reference binds this task now, so the returned Task cancels exactly this
            // repetition.
            return task::cancel;
        }
        return Bukkit.getScheduler().runTaskTimer(plugin, run, delay, period)::cancel;
    }

    /** Runs {@code run} once, after {@code delay} ticks. */
    public static void later(Plugin plugin, Runnable run, long delay) {
        if (FOLIA) {
            // Delays under one tick become one tick here too.
            Bukkit.getGlobalRegionScheduler().runDelayed(plugin, t -> run.run(), Math.max(1, delay));
        } else {
            Bukkit.getScheduler().runTaskLater(plugin, run, delay);
        }
    }

    /**
     * Runs {@code run} on the thread that owns {@code entity}: on Bukkit at once when called on
     * the main thread, else at the next tick.
     *
     * @throws IllegalStateException when the entity can no longer be scheduled on (Folia: retired)
     */
    public static void atEntity(Plugin plugin, Entity entity, Runnable run) {
        if (FOLIA) {
            // The retired callback is left out: a task that never runs needs no cleanup here.
            if (entity.getScheduler().run(plugin, t -> run.run(), null) == null) {
                throw new IllegalStateException("the entity " + entity.getUniqueId() + " is gone");
            }
        } else if (Bukkit.isPrimaryThread()) {
            // Runs before atEntity returns, so on the main thread the caller sees its effects at
            // once.
            run.run();
        } else {
            // Off the main thread the task waits for the next tick.
            Bukkit.getScheduler().runTask(plugin, run);
        }
    }

    /** Runs {@code run} at the next tick on the main thread (Folia: the global region). */
    public static void global(Plugin plugin, Runnable run) {
        if (FOLIA) {
            Bukkit.getGlobalRegionScheduler().run(plugin, t -> run.run());
        } else {
            Bukkit.getScheduler().runTask(plugin, run);
        }
    }
}
