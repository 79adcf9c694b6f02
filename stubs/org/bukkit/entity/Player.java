// Stand-in for the Bukkit API's org.bukkit.entity.Player: a plain class holding the state that the
// stand-in server keeps for an online player; what it is told or shown is printed.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.SoundCategory;
import org.bukkit.command.CommandSender;

public class Player extends HumanEntity implements OfflinePlayer, CommandSender {

    private final boolean op;

    public Player(String name, boolean op, Location at) {
        // The offline-mode id: the same name gets the same id after a rejoin or a restart.
        super(EntityType.PLAYER, at,
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        this.op = op;
    }

    @Override
    public void sendMessage(String message) { getServer().print("[to " + getName() + "] " + message); }

    @Override
    public boolean hasPermission(String permission) { return getServer().grants(permission, op); }

    public boolean isOnline() { return getServer().getPlayerExact(getName()) == this; }

    public boolean isOp() { return op; }

    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count,
            double offsetX, double offsetY, double offsetZ, double extra, T data) {
        Class<?> need = particle.getDataType();
        if (data == null ? need != Void.class : !need.isInstance(data)) {
            throw new IllegalArgumentException(particle + " needs data of type " + need.getSimpleName());
        }
        // Position, offsets and extra are not used; only the particle and count are printed.
        getServer().print("[particle " + getName() + "] " + particle + " x" + count);
    }

    public void playSound(Location at, String sound, SoundCategory category, float volume, float pitch) {
        // The location, volume and pitch are ignored; only the sound and category are printed.
        getServer().print("[sound " + getName() + "] " + sound + " " + category);
    }
}
