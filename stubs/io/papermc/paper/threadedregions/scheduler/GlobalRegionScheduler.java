// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler: tasks on
// the global region; off Folia that is the main thread, on the same tick clock as Bukkit's.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface GlobalRegionScheduler {

    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task);

    /** @throws IllegalArgumentException when the delay is under 1 */
    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks);

    /** @throws IllegalArgumentException when the delay or the period is under 1 */
    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks,
            long periodTicks);
}
