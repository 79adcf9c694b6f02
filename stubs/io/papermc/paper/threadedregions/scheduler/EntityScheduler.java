// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.EntityScheduler: tasks that follow
// one entity, retired once it is removed.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import standin.Ticks;

public class EntityScheduler {

    private final Entity entity;

    public EntityScheduler(Entity entity) {
        this.entity = entity;
    }

    /**
     * Runs {@code task} at the next tick, or {@code retired} then if the entity was removed
     * meanwhile; null (nothing scheduled) when the entity is already removed.
     */
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        // A dead entity counts as removed here; Paper retires the scheduler only when the entity
        // is removed.
        if (entity.isDead()) return null;
        return ((Ticks) entity.getServer().getScheduler()).schedule(plugin, scheduled -> {
            if (!entity.isDead()) {
                task.accept(scheduled);
            } else if (retired != null) {
                retired.run();
            }
        }, 1, 0);
    }
}
