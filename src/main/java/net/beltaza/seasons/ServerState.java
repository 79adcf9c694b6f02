package net.beltaza.seasons;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import net.beltaza.seasons.lib.config.ConfigFile;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * The plugin's own bookkeeping file: the forced/stopped overrides and the seasons that
 * were running at the last check.
 *
 * Writes run on a dedicated writer thread, through a temp file that is then moved over
 * the real one (atomically where the file system allows it).
 */
final class ServerState {

    private final Plugin plugin;
    private final File file;

    /**
     * Keys are lower-case ids. load lowers them, but force stores the id as given, so callers must
     * pass lower-case ids.
     */
    private final Map<String, Boolean> forced = new ConcurrentHashMap<>(); // missing = follow automatic
    /** What was running at the last check - so a restart does not announce a season twice
     * and an end while the server was off is still noticed. */
    private volatile Set<String> lastRunning = Set.of();

    private final ExecutorService writer =
            Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "SKSeasons-State"));

    ServerState(Plugin plugin, File file) {
        this.plugin = plugin;
        this.file = file;
    }

    /**
     * Replaces the in-memory state with the file's content. A missing or unreadable file
     * leaves the state empty; an unreadable one is first copied to {@code <name>.broken}.
     */
    void load() {
        // Cleared before reading, so a missing or broken file leaves empty state instead of the
        // previous state.
        forced.clear();
        lastRunning = Set.of();
        if (!file.isFile()) {
            return;
        }

        YamlConfiguration data = new YamlConfiguration();
        try {
            data.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            // The next save replaces the file, so a copy keeps its forced entries for the admin.
            plugin.getLogger().warning(file.getName() + " could not be read (" + e.getMessage()
                    + ") - starting without forced seasons. " + ConfigFile.keepBroken(file));
            return;
        }

        ConfigurationSection manual = data.getConfigurationSection("forced");
        if (manual != null) {
            for (String id : manual.getKeys(false)) {
                // Values that are not booleans are ignored.
                if (manual.isBoolean(id)) {
                    forced.put(id.toLowerCase(Locale.ROOT), manual.getBoolean(id));
                }
            }
        }

        Set<String> running = new LinkedHashSet<>();
        for (String id : data.getStringList("running")) {
            running.add(id.toLowerCase(Locale.ROOT));
        }
        lastRunning = Set.copyOf(running);
    }

    /** true = started, false = stopped, null = follow automatic. */
    Boolean forced(String id) {
        return forced.get(id);
    }

    void force(String id, Boolean value) {
        if (value == null) {
            forced.remove(id);
        } else {
            forced.put(id, value);
        }
        save();
    }

    /**
     * Drops the overrides whose season is not in the given set. Saves only when something
     * was removed.
     */
    void keepOnly(Set<String> known) {
        if (forced.keySet().removeIf(id -> !known.contains(id))) {
            save();
        }
    }

    Set<String> lastRunning() {
        return lastRunning;
    }

    void lastRunning(Set<String> running) {
        lastRunning = Set.copyOf(running);
        save();
    }

    private void save() {
        // The snapshot is taken on the calling thread, so the write reflects the state at this
        // call, even if the state changes before the writer runs.
        Map<String, Boolean> forcedCopy = new LinkedHashMap<>(forced);
        List<String> runningCopy = new ArrayList<>(lastRunning);
        try {
            writer.execute(() -> write(forcedCopy, runningCopy));
        } catch (RejectedExecutionException e) {
            // After shutdown every save blocks the caller until the file is written.
            write(forcedCopy, runningCopy); // writer already shut down: write on this thread
        }
    }

    private void write(Map<String, Boolean> forcedCopy, List<String> runningCopy) {
        YamlConfiguration data = new YamlConfiguration();
        data.options().setHeader(List.of(
                "Written by SKSeasons - edit only while the server is off.",
                "forced:  seasons started (true) or stopped (false) with /seasons start|stop.",
                "         /seasons auto <season> removes the entry again.",
                "running: what was running at the last check - so a restart does not",
                "         announce a season twice, and an end while the server was off",
                "         is still noticed."));
        data.createSection("forced", forcedCopy);
        data.set("running", runningCopy);

        try {
            // A reader sees either the old file or the new one, never half of one.
            ConfigFile.replace(file, data.saveToString());
        } catch (IOException e) {
            // A failed write is only logged. Memory keeps the state, and the next save writes it
            // in full.
            plugin.getLogger().warning("Could not write " + file.getName() + ": " + e);
        }
    }

    /** Stops the writer and waits up to 5 seconds for pending writes. */
    void shutdown() {
        writer.shutdown();
        try {
            // Already queued writes still run after shutdown. The timeout only ends the wait.
            if (!writer.awaitTermination(5, TimeUnit.SECONDS)) {
                plugin.getLogger().warning(file.getName() + " was not written within 5s.");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }
}
