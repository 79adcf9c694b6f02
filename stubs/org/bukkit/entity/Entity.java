// Stand-in for the Bukkit API's org.bukkit.entity.Entity: a plain class holding an entity's number,
// position, persistent data and fire; it is valid while its world's server lists it.
package org.bukkit.entity;

import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public class Entity {

    private final int number;
    private final UUID uuid;
    private final EntityType type;
    private volatile Location location;
    private volatile boolean dead;
    private volatile int fireTicks;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private final EntityScheduler scheduler = new EntityScheduler(this);

    /** A new entity, not yet in its world (the server adds it). */
    public Entity(EntityType type, Location at) {
        this(type, at, UUID.randomUUID());
    }

    protected Entity(EntityType type, Location at, UUID uuid) {
        this.type = type;
        this.location = at.clone();
        this.uuid = uuid;
        this.number = getServer().nextEntityNumber();
    }

    /** The stand-in's entity number (#1, #2, ...). */
    public int getEntityId() { return number; }

    public UUID getUniqueId() { return uuid; }

    public EntityType getType() { return type; }

    public Server getServer() { return location.getWorld().getServer(); }

    public World getWorld() { return location.getWorld(); }

    public Location getLocation() { return location.clone(); }

    /**
     * Always moves the entity and returns true, even once it is removed; Bukkit returns false for
     * a removed entity or one carrying passengers.
     */
    public boolean teleport(Location to) {
        location = to.clone();
        return true;
    }

    public boolean isValid() { return !dead && getServer().getEntity(uuid) == this; }

    /** Marked for removal. */
    public boolean isDead() { return dead; }

    public void remove() {
        dead = true;
        getServer().removeEntity(this);
    }

    public PersistentDataContainer getPersistentDataContainer() { return data; }

    // Nothing in the stand-in saves or damages entities, so these two change nothing.
    public void setPersistent(boolean persistent) { }

    public void setInvulnerable(boolean invulnerable) { }

    public int getFireTicks() { return fireTicks; }

    public void setFireTicks(int ticks) { fireTicks = ticks; }

    /**
     * Always false here; Bukkit reports whether the entity is touching water.
     */
    public boolean isInWater() { return false; }

    public EntityScheduler getScheduler() { return scheduler; }
}
