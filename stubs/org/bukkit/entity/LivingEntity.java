// Stand-in for the Bukkit API's org.bukkit.entity.LivingEntity: an entity with equipment and,
// after a player's kill, its killer.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.EntityEquipment;

public class LivingEntity extends Entity {

    private final EntityEquipment equipment = new EntityEquipment();
    private volatile Player killer;

    public LivingEntity(EntityType type, Location at) {
        super(type, at);
    }

    protected LivingEntity(EntityType type, Location at, UUID uuid) {
        super(type, at, uuid);
    }

    public EntityEquipment getEquipment() { return equipment; }

    public Player getKiller() { return killer; }

    public void setKiller(Player killer) { this.killer = killer; }

    /**
     * A fixed 1.62 above the feet for every type; Bukkit uses each entity's own eye height.
     */
    public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }

    // Nothing despawns in the stand-in.
    public void setRemoveWhenFarAway(boolean remove) { }
}
