package net.beltaza.seasons;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import net.beltaza.seasons.lib.storage.Storage;

import org.bukkit.plugin.Plugin;

/**
 * Per-player season settings, kept in the plugin's storage.
 *
 * <p>Reads are asynchronous: the login never waits for the storage, and
 * until the read finishes the player's choice is unknown.</p>
 */
final class PlayerPrefs {

    static final String NS = "seasons-players";
    private static final String F_EFFECTS = "effects";
    private static final String F_NAME = "name";

    private final Plugin plugin;
    private final Storage storage;

    /** No entry = unknown (fresh player or read still pending). */
    private final Map<UUID, Boolean> cache = new ConcurrentHashMap<>();
    /** A write invalidates an in-flight read of the same player's old value. */
    private final Map<UUID, AtomicLong> generation = new ConcurrentHashMap<>();
    /** Online players - a read finishing after a quit must not cache them. */
    private final Set<UUID> online = ConcurrentHashMap.newKeySet();

    /** Reads and writes strictly in order - last write wins. */
    private final ExecutorService worker = Executors
            .newSingleThreadExecutor(runnable -> new Thread(runnable, "SKSeasons-Storage"));

    PlayerPrefs(Plugin plugin, Storage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    /** The cached choice, or {@code null} when it is unknown. */
    Boolean effects(UUID player) {
        return cache.get(player);
    }

    /** Loads a player's settings in the background. */
    void joined(UUID player) {
        online.add(player);
        // The generation is captured before queueing; a set() in between bumps it and the read
        // result is dropped.
        long mine = gen(player);
        submit(() -> {
            // Runs on the single storage thread, after every earlier write for this player.
            String value = storage.read(NS, player.toString()).get(F_EFFECTS);
            // Skip the result if the player quit or changed the setting meanwhile. Checked and
            // cached under the lock that set() holds, so no choice lands between the two.
            synchronized (this) {
                if (online.contains(player) && gen(player) == mine) {
                    if (value == null) {
                        // No stored value leaves the choice unknown (null) rather than false.
                        cache.remove(player);
                    } else {
                        cache.put(player, Boolean.parseBoolean(value.trim()));
                    }
                }
            }
        }, "read the season settings of " + player);
    }

    void quit(UUID player) {
        online.remove(player);
        cache.remove(player);
        generation.remove(player);
    }

    /** Records (cache now, stored in the background) an effects choice. */
    void set(UUID player, String name, boolean effects) {
        // Bumped before the cache update, and both under the lock of the read's check, so a read
        // already queued cannot overwrite this choice.
        synchronized (this) {
            generation.computeIfAbsent(player, k -> new AtomicLong()).incrementAndGet();
            cache.put(player, effects);
        }
        Map<String, String> fields = new HashMap<>();
        fields.put(F_EFFECTS, String.valueOf(effects));
        fields.put(F_NAME, name == null ? "" : name); // readable diagnostics
        submit(() -> {
            storage.write(NS, player.toString(), fields);
            // Flushing after every write is what lets a choice survive a crash.
            storage.flush();
        }, "save the season settings of " + name);
    }

    private long gen(UUID player) {
        return generation.computeIfAbsent(player, k -> new AtomicLong()).get();
    }

    private void submit(Runnable work, String what) {
        try {
            // Failures are logged with the task's description, and later queued tasks still run.
            worker.execute(() -> {
                try {
                    work.run();
                } catch (RuntimeException broken) {
                    plugin.getLogger().log(Level.WARNING,
                            "Could not " + what, broken);
                }
            });
        } catch (RejectedExecutionException gone) {
            // the worker is already shut down
            plugin.getLogger().warning("Could not " + what + ": the plugin is shutting down.");
        }
    }

    /** Runs the writes still queued before closing the storage (disable path). */
    void shutdown() {
        // Accepts no new work, but queued reads and writes still run.
        worker.shutdown();
        try {
            // After 5 seconds the storage is flushed and closed anyway, even with tasks still
            // pending.
            if (!worker.awaitTermination(5, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Season settings did not finish saving within 5s.");
            }
        } catch (InterruptedException cut) {
            // Restores the interrupt flag; the flush and close below still run.
            Thread.currentThread().interrupt();
        }
        try {
            storage.flush();
        } catch (RuntimeException broken) {
            plugin.getLogger().log(Level.SEVERE,
                    "Could not write the season settings on shutdown", broken);
        }
        // Closed even when the flush failed.
        storage.close();
    }
}
