/*
 * Checks two kinds of saved state on their own: PlayerPrefs, which reads a player's settings from
 * a Storage in the background, and ServerState, which keeps forced seasons and the last running
 * set in a YAML file. GatedStorage holds reads until the test opens a latch, so the test can act
 * while a read is pending and see which value wins. ServerState is written by shutdown and read by
 * load; a file that cannot be parsed is kept aside in a copy.
 */
package net.beltaza.seasons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.beltaza.seasons.lib.storage.Storage;

import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** The order of the player settings' reads and writes, and what the state file keeps. */
class StateRulesTest {

    @TempDir
    File folder;

    /** A storage whose reads wait for the gate, so the test decides when a pending read finishes. */
    static final class GatedStorage implements Storage {
        /**
         * Keyed by the player id as text; the namespace is ignored.
         */
        final Map<String, Map<String, String>> stored = new ConcurrentHashMap<>();
        /**
         * reading opens once the first read has begun; gate holds every read until the test opens
         * it.
         */
        final CountDownLatch reading = new CountDownLatch(1);
        final CountDownLatch gate = new CountDownLatch(1);

        @Override
        public Map<String, String> read(String namespace, String key) {
            reading.countDown();
            try {
                // The wait ends after five seconds even if the gate stays shut, so a failing test
                // fails instead of hanging.
                gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException cut) {
                // Sets the interrupt flag again for the caller.
                Thread.currentThread().interrupt();
            }
            return stored.getOrDefault(key, Map.of());
        }

        @Override
        public void write(String namespace, String key, Map<String, String> fields) {
            // Map.copyOf stores a copy, so later changes to the caller's map do not change what
            // was written.
            stored.put(key, Map.copyOf(fields));
        }

        @Override public void flush() {}
        @Override public void close() {}
    }

    @Test
    void pendingReadsLoseToNewerChoicesAndToQuits() throws InterruptedException {
        GatedStorage storage = new GatedStorage();
        UUID changed = UUID.randomUUID();
        UUID left = UUID.randomUUID();
        UUID kept = UUID.randomUUID();
        storage.stored.put(changed.toString(), Map.of("effects", "false"));
        storage.stored.put(left.toString(), Map.of("effects", "true"));
        storage.stored.put(kept.toString(), Map.of("effects", "false"));
        PlayerPrefs prefs = new PlayerPrefs(new StandInServer(folder).load(), storage);
        prefs.joined(changed);
        prefs.joined(left);
        prefs.joined(kept);
        // Waits until the first read has begun, so the next steps happen while a read is pending.
        assertTrue(storage.reading.await(5, TimeUnit.SECONDS));
        // The read of changed is under way: the choice made now must outlive its older value.
        prefs.set(changed, "Alice", true);
        // left quits while its read is pending; the read's result must not bring its value back.
        prefs.quit(left);
        storage.gate.countDown();
        prefs.shutdown(); // waits for the queued reads and writes

        // changed keeps the newer true over the stored false, and that write reached storage; left
        // has no value, and kept gets its stored false.
        assertEquals(true, prefs.effects(changed));
        assertEquals("true", storage.stored.get(changed.toString()).get("effects"));
        assertNull(prefs.effects(left));
        assertEquals(false, prefs.effects(kept));
    }

    @Test
    void stateKeepsOverridesAndRunningSeasonsButNotABrokenFile() throws IOException {
        StandInServer server = new StandInServer(folder);
        Plugin plugin = server.load();
        File file = new File(folder, "state.yml");
        // The file is passed in, so the test decides where it lives.
        ServerState state = new ServerState(plugin, file);
        state.load();
        state.force("halloween", true);
        state.force("winter", false);
        state.lastRunning(Set.of("halloween"));
        // shutdown writes the file that the next instance loads.
        state.shutdown();

        ServerState loaded = new ServerState(plugin, file);
        loaded.load();
        assertEquals(true, loaded.forced("halloween"));
        assertEquals(false, loaded.forced("winter"));
        assertEquals(Set.of("halloween"), loaded.lastRunning());
        // keepOnly drops overrides for ids not in the set, here winter, and the drop is saved too.
        loaded.keepOnly(Set.of("halloween", "easter"));
        assertNull(loaded.forced("winter"));
        loaded.shutdown();
        loaded.load();
        assertNull(loaded.forced("winter"));
        assertEquals(true, loaded.forced("halloween"));

        // An unclosed flow list is not valid YAML.
        Files.writeString(file.toPath(), "forced: [broken\n");
        loaded.load();
        assertTrue(server.lines().stream().anyMatch(line -> line.startsWith(
                "[SKSeasons] WARNING: state.yml could not be read")), String.valueOf(server.lines()));
        // A failed load leaves no old values behind: the overrides and the running set are empty.
        assertNull(loaded.forced("halloween"));
        assertEquals(Set.of(), loaded.lastRunning());
        // The next save replaces the broken file, but its entries stay in a copy.
        loaded.force("easter", true);
        loaded.shutdown();
        // The broken text is kept unchanged beside the file, under the .broken name.
        assertEquals("forced: [broken\n", Files.readString(new File(folder, "state.yml.broken").toPath()));
    }
}
