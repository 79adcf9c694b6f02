// Stand-in for the Bukkit API's org.bukkit.event.entity.EntityCombustEvent: an entity is about to
// burn for some seconds.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityCombustEvent extends Event implements Cancellable {

    private final Entity entity;
    private final int duration;
    private boolean cancelled;

    public EntityCombustEvent(Entity entity, int duration) {
        this.entity = entity;
        this.duration = duration;
    }

    public Entity getEntity() { return entity; }

    public int getDuration() { return duration; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
