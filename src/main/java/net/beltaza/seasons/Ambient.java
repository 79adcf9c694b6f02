package net.beltaza.seasons;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.beltaza.seasons.lib.platform.Scheduler;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Ambient particles and sounds. One timer per running season's enabled effect type; each timer
 * scans every player itself, so stopping is just cancelling the timers.
 */
final class Ambient {

    private final SeasonsPlugin plugin;
    private final List<Scheduler.Task> tasks = new ArrayList<>();

    Ambient(SeasonsPlugin plugin) {
        this.plugin = plugin;
    }

    /** Replaces whatever is running with one timer set per season that does something. */
    synchronized void restart(List<Season> running) {
        // Cancelling first means a restart never leaves the previous timers running next to the
        // new ones, and both steps happen under the same lock.
        stop();
        for (Season season : running) {
            ParticleEffect particles = season.particles();
            if (particles.enabled() && !particles.layers().isEmpty()) {
                // The first run comes one full period after the start, and every run scans all
                // players, so one timer serves the whole season.
                tasks.add(Scheduler.timer(plugin, () -> particles(particles),
                        particles.everyTicks(), particles.everyTicks()));
            }

            SoundEffect sounds = season.sounds();
            if (sounds.enabled() && !sounds.list().isEmpty() && sounds.chance() > 0) {
                // Twenty ticks to the second, multiplied as a long; 30 seconds gives 600 ticks.
                long period = sounds.everySeconds() * 20L;
                tasks.add(Scheduler.timer(plugin, () -> sounds(sounds), period, period));
            }
        }
    }

    /** Cancels every timer. */
    synchronized void stop() {
        for (Scheduler.Task task : tasks) {
            task.cancel();
        }
        tasks.clear();
    }

    /**
     * Counts the timers, not seasons: a season with both effects on adds two.
     */
    synchronized int timers() {
        return tasks.size();
    }

    // --- particles ---

    private void particles(ParticleEffect effect) {
        plugin.eachPlayer(player -> {
            World world = player.getWorld();
            if (!plugin.effectsOn(player) || !effect.allows(world.getName())) {
                return;
            }
            if (effect.nightOnly() && !night(world)) {
                return;
            }
            Location at = player.getLocation();
            // Outdoors means no block more than one above the player's feet.
            if (effect.outdoorsOnly()
                    && world.getHighestBlockYAt(at.getBlockX(), at.getBlockZ()) > at.getBlockY() + 1) {
                return;
            }
            for (ParticleEffect.Layer layer : effect.layers()) {
                layer.show(player, at);
            }
        });
    }

    // --- sounds ---

    private void sounds(SoundEffect effect) {
        plugin.eachPlayer(player -> {
            World world = player.getWorld();
            if (!plugin.effectsOn(player) || !effect.allows(world.getName())) {
                return;
            }
            if (effect.nightOnly() && !night(world)) {
                return;
            }
            ThreadLocalRandom random = ThreadLocalRandom.current();

            // The chance is rolled per player, not once per cycle.
            if (random.nextDouble() >= effect.chance()) {
                return;
            }

            // Uniform pick; restart only schedules this when the list is non-empty, so the bound
            // is at least 1.
            SoundEffect.Entry entry = effect.list().get(random.nextInt(effect.list().size()));
            // A random point on a ring between the minimum and maximum distance around the player.
            double angle = random.nextDouble() * Math.PI * 2;
            // Uniform between the two distances; with 4 and 10 the sound lands 4 to 10 blocks away
            // horizontally.
            double distance = effect.minDistance()
                    + random.nextDouble() * (effect.maxDistance() - effect.minDistance());
            // The height offset is 0 to 2 blocks above the player's feet.
            Location at = player.getLocation().add(Math.cos(angle) * distance,
                    random.nextDouble() * 2.0, Math.sin(angle) * distance);
            player.playSound(at, entry.key(), effect.category(), entry.volume(), entry.pitch());
        });
    }

    /** The vanilla night window, in world ticks - when the {@code night-only} options apply. */
    static boolean night(World world) {
        long time = world.getTime();
        // The start is inclusive and the end exclusive: 13000 counts as night, 12999 and 23000 do
        // not.
        return time >= 13000 && time < 23000;
    }
}
