// Stand-in for the Bukkit API's org.bukkit.World: a plain class holding a world's clock and weather
// on flat ground; particles and sounds in it are printed.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.entity.Bat;
import org.bukkit.entity.Entity;

public class World {

    public enum Environment { NORMAL, NETHER, THE_END }

    private final Server server;
    private final String name;
    private final UUID uid;
    private final Environment environment;
    private volatile long time = 6000;
    private volatile boolean storm;

    public World(Server server, String name, Environment environment) {
        this.server = server;
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        this.environment = environment;
    }

    /** The server this world belongs to (the stand-in's entities reach it through here). */
    public Server getServer() { return server; }

    public String getName() { return name; }

    public UUID getUID() { return uid; }

    public long getTime() { return time; }

    public void setTime(long time) { this.time = Math.floorMod(time, 24000L); }

    public boolean hasStorm() { return storm; }

    public void setStorm(boolean storm) { this.storm = storm; }

    public Environment getEnvironment() { return environment; }

    /** The ground is flat: the highest block is at y 64 everywhere. */
    public int getHighestBlockYAt(int x, int z) { return 64; }

    public void spawnParticle(Particle particle, Location at, int count, double offsetX, double offsetY,
            double offsetZ, double extra) {
        if (particle.getDataType() != Void.class) throw new IllegalArgumentException(particle + " needs data");
        // Location, offsets and extra are ignored and only a line is printed; Bukkit sends the
        // particles to nearby players.
        server.print("[particle " + name + "] " + particle + " x" + count);
    }

    public void playSound(Location at, String sound, SoundCategory category, float volume, float pitch) {
        // Location, volume and pitch are ignored; Bukkit plays the sound to players near the
        // location.
        server.print("[sound " + name + "] " + sound + " " + category);
    }

    /** Creates the entity, lets {@code setup} prepare it, then adds it to the world. */
    public <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> setup) {
        // The plugin spawns bats only; other classes would need their own constructors here.
        if (type != Bat.class) throw new IllegalArgumentException("the stand-in spawns only bats, not " + type);
        T entity = type.cast(new Bat(at));
        if (setup != null) setup.accept(entity);
        server.addEntity(entity, "");
        return entity;
    }
}
