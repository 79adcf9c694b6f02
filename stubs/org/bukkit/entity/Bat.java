// Stand-in for the Bukkit API's org.bukkit.entity.Bat: a bat, which the plugin spawns in bursts.
package org.bukkit.entity;

import org.bukkit.Location;

public class Bat extends LivingEntity {

    public Bat(Location at) {
        super(EntityType.BAT, at);
    }

    // Bats do not sleep or fly in the stand-in.
    public void setAwake(boolean awake) { }
}
