// Stand-in for the Bukkit API's org.bukkit.event.entity.CreatureSpawnEvent: a mob is about to spawn.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class CreatureSpawnEvent extends Event implements Cancellable {

    public enum SpawnReason {
        /**
         * Only some of Bukkit's spawn reasons exist here.
         */
        NATURAL, SPAWNER, SPAWNER_EGG, COMMAND, CUSTOM, BREEDING, DEFAULT, REINFORCEMENTS, NETHER_PORTAL
    }

    private final LivingEntity entity;
    private final SpawnReason reason;
    private boolean cancelled;

    public CreatureSpawnEvent(LivingEntity entity, SpawnReason reason) {
        this.entity = entity;
        this.reason = reason;
    }

    public LivingEntity getEntity() { return entity; }

    public SpawnReason getSpawnReason() { return reason; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
