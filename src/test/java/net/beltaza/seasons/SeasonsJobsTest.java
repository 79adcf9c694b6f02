/*
 * Drives the whole plugin through StandInServer as the console, players and the scheduler would,
 * and checks the lines it records: messages, sounds, particles, spawns, menus and log output.
 * start loads the plugin, fixes its clock at noon UTC on the chosen day and enables it; a test may
 * first write config files into the data folder. server.run returns only the lines of that call,
 * while server.lines holds all of the current server's lines. restart stops the server and starts
 * a new one over the same folder, which is how the tests check what survives a restart.
 */
package net.beltaza.seasons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Each job of the plugin, run through the stand-in server as a server owner and players would. */
class SeasonsJobsTest {

    /** Halloween decorates every zombie and lets 3 bats out, 4 at most; winter shows snow and wind. */
    static final String SEASONS = """
            seasons:
              halloween:
                name: '&6Halloween'
                from: 10-15
                to: 11-02
                mob-heads:
                  enabled: true
                  chance: 1
                  mobs: [ZOMBIE]
                  spawn-reasons: [NATURAL]
                  remove-when-season-ends: true
                  heads:
                    carved: {material: CARVED_PUMPKIN}
                bats: {enabled: true, chance: 1, count: 3, seconds: 2, max-alive: 4, particle: POOF, sound: entity.bat.takeoff}
              winter:
                from: 12-01
                to: 01-06
                particles: {enabled: true, every-ticks: 10, outdoors-only: true, layers: {snow: {type: SNOWFLAKE, count: 12}}}
                sounds: {enabled: true, every-seconds: 5, chance: 1, list: {wind: {sound: item.elytra.flying}}}
            """;

    /**
     * A fresh folder per test; a restart reuses it, so files written by one server run are read by
     * the next.
     */
    @TempDir
    File folder;
    StandInServer server;
    SeasonsPlugin plugin;

    /** Starts the plugin as the server does, on that day. */
    void start(String day) {
        server = new StandInServer(folder);
        // The clock is set after load and before enable, so the first calendar check already sees
        // the chosen day.
        plugin = (SeasonsPlugin) server.load();
        plugin.clock = day(day);
        server.enable();
    }

    static Clock day(String day) {
        // The clock carries UTC as its zone, so noon falls on the same day on any machine.
        return Clock.fixed(Instant.parse(day + "T12:00:00Z"), ZoneOffset.UTC);
    }

    void restart(String day) {
        // Stopping runs the plugin's disable path, which saves its state, before a new server
        // enables over the same files.
        server.stop();
        start(day);
    }

    @AfterEach
    void stop() {
        // A test that fails before start leaves no server to stop.
        if (server != null) server.stop();
    }

    File data(String name) {
        // The plugin keeps its files under plugins/SKSeasons inside the temp folder, as the check
        // on the default files shows.
        return new File(folder, "plugins/SKSeasons/" + name);
    }

    void write(String name, String text) throws IOException {
        // Parent folders are made first, so a file can be written before the plugin has ever made
        // its folder.
        data(name).getParentFile().mkdirs();
        Files.writeString(data(name).toPath(), text);
    }

    static void assertHas(List<String> lines, String expected) {
        // Matches by substring, so colour codes and prefixes around the expected part do not
        // matter; all lines are shown on failure.
        assertTrue(lines.stream().anyMatch(line -> line.contains(expected)), expected + " in " + lines);
    }

    static void assertLacks(List<String> lines, String unexpected) {
        assertFalse(lines.stream().anyMatch(line -> line.contains(unexpected)), unexpected + " in " + lines);
    }

    static long count(List<String> lines, String part) {
        return lines.stream().filter(line -> line.contains(part)).count();
    }

    /** Player settings are read in the background: waits until the placeholder shows the value. */
    void awaitPlaceholder(String player, String placeholder, String expected) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds in all, because the settings are read
        // on another thread.
        for (int i = 0; i < 100; i++) {
            if (server.run("papi " + player + " " + placeholder).equals(List.of("[papi] " + expected))) return;
            Thread.sleep(50);
        }
        fail(placeholder + " never became " + expected);
    }

    @Test
    void enableWritesTheDefaultFilesAndStartsTheRunningSeason() {
        // With no files present, enable writes the three defaults, and winter runs on 15 December.
        start("2026-12-15");
        for (String file : List.of("settings.yml", "seasons.yml", "menu-seasons.yml")) {
            assertTrue(data(file).isFile(), file);
        }
        assertHas(server.lines(), "[SKSeasons] INFO: Season started: winter (Winter)");
        // The 3 seasons come from the default seasons.yml; the list test shows them as halloween,
        // winter and easter.
        assertHas(server.lines(), "[SKSeasons] INFO: SKSeasons ready - 3 season(s), running now: winter.");
        assertHas(server.lines(), "[SKSeasons] INFO: SKSeasons 1.0.0 enabled.");
        assertLacks(server.lines(), "/seasons belongs to");
    }

    @Test
    void theCalendarStartsAndEndsSeasonsOnItsTimer() {
        // One day before Halloween, so nothing of it runs at enable; the clock is then moved on
        // without a restart.
        start("2026-10-14");
        server.run("join Alice");
        plugin.clock = day("2026-10-15");
        // After 1199 ticks the calendar has not looked again; the next call passes tick 1200, and
        // that check sees the new day.
        assertLacks(server.run("tick 1199"), "Season started");
        List<String> started = server.run("tick 1200");
        assertHas(started, "[SKSeasons] INFO: Season started: halloween (Halloween)");
        // From 15 October to 2 November is 18 days; each online player gets the message and a
        // sound, and the console gets a broadcast.
        assertHas(started, "[to Alice] §6[Seasons] §r§a§6Halloween §ahas begun! §7ends Nov 2 (in 18 days)");
        assertHas(started, "[sound Alice] ui.toast.challenge_complete MASTER");
        assertHas(started, "[to console] [Server] Halloween (halloween) has begun!");

        // The same running set after a restart is not announced again.
        restart("2026-10-15");
        // These are the new server's lines only, because restart made a new StandInServer.
        assertLacks(server.lines(), "Season started");
        assertHas(server.lines(), "running now: halloween.");

        // It ended while the server was off.
        restart("2026-11-03");
        // Enable compares the calendar with the running set saved at the last stop, so the end is
        // logged although no timer ran in between; the broadcast comes on the first tick.
        assertHas(server.lines(), "[SKSeasons] INFO: Season ended: halloween");
        assertHas(server.run("tick 1"), "[to console] [Server] Halloween is over.");
    }

    @Test
    void listShowsEverySeasonWithTheBundledMessagesForMissingOnes() throws IOException {
        // Only the prefix is set, and its & codes become § codes; every other message still comes
        // out, from the plugin's built-in texts.
        write("settings.yml", "prefix: '&c>> '\n");
        start("2026-12-15");
        // From 15 December 2026, Halloween is 304 days off and Winter ends in 22 days; Easter 2027
        // minus 7 is 21 March, 96 days off.
        assertEquals(List.of(
                "[to console] §c>> §6Seasons (3):",
                "[to console]  §f§6Halloween §8(halloween) §710-15 - 11-02: §ewaiting §7starts Oct 15 (in 304 days)",
                "[to console]  §f§bWinter §8(winter) §712-01 - 01-06: §arunning §7ends Jan 6 (in 22 days)",
                "[to console]  §f§dEaster §8(easter) §7easter-7 - easter+1: §ewaiting §7starts Mar 21 (in 96 days)"),
                server.run("seasons list"));
    }

    @Test
    void theMenuShowsTheSeasonsAndTakesClicks() {
        start("2026-12-15");
        server.run("join Alice op");
        server.run("join Bob");
        // The title names the running season, and 27 slots make three rows.
        assertHas(server.run("as Alice seasons"), "[open Alice] §8Seasons §7- §bWinter (27 slots)");
        List<String> menu = server.run("menu Alice");
        // Slot 0 is filler: a gray pane with a blank name.
        assertHas(menu, "  0: GRAY_STAINED_GLASS_PANE x1 name= ");
        // The icon marks each effect as on (+) or off (-) and shows an op the three click actions;
        // the flags hide every tooltip extra.
        assertHas(menu, "  10: JACK_O_LANTERN x1 name=§6Halloween lore=[§7§ewaiting, §7starts Oct 15 (in 304 days), "
                + "§710-15 - 11-02 §8(Oct 15 - Nov 2), , §a+ §fMob heads, §a+ §fParticles, §8- Sounds, §a+ §fBats, , "
                + "§eLeft click: §fstart, §eRight click: §fstop, §eShift click: §fback to the calendar] flags=[HIDE_ENCHANTS, "
                + "HIDE_ATTRIBUTES, HIDE_UNBREAKABLE, HIDE_DESTROYS, HIDE_PLACED_ON, HIDE_ADDITIONAL_TOOLTIP, HIDE_DYE, "
                + "HIDE_ARMOR_TRIM, HIDE_STORED_ENCHANTS]");
        assertHas(menu, "  11: SNOW_BLOCK x1 name=§bWinter lore=[§7§arunning, §7ends Jan 6 (in 22 days), ");
        // Only the running season's icon has an enchantment; a season started by hand gets one
        // too, which the count of 2 after the left click checks.
        assertHas(menu, "enchants={UNBREAKING=1} flags=[");
        assertEquals(1, count(menu, "enchants="));
        assertHas(menu, "  13: GRAY_STAINED_GLASS_PANE");
        // Slot 21 toggles the clicking player's own effects.
        assertHas(menu, "  21: CLOCK x1 name=§eYour effects: §aon");

        assertHas(server.run("click Alice 21"), "[to Alice] §6[Seasons] §r§7Season effects are off.");
        assertHas(server.run("menu Alice"), "  21: CLOCK x1 name=§eYour effects: §7off");
        assertHas(server.run("click Alice 10 left"), "§6Halloween §ais started by hand.");
        assertEquals(2, count(server.run("menu Alice"), "enchants="));
        assertHas(server.run("click Alice 10 right"), "§6Halloween §7is stopped by hand.");
        assertHas(server.run("click Alice 10 shift"), "§6Halloween §7follows the calendar again: §ewaiting");
        // Slot 23 closes the menu, but the close appears only on the next tick.
        server.run("click Alice 23");
        assertHas(server.run("tick 1"), "[close Alice] §8Seasons §7- §bWinter");

        // Without the admin permission an icon only says no, and no item comes out; a click in the
        // player's own inventory below is no click on the icon above.
        server.run("as Bob seasons");
        // Bob has no admin permission: the click sound plays, then the refusal sound, and nothing
        // else happens.
        assertEquals(List.of("[sound Bob] ui.button.click MASTER", "[sound Bob] entity.villager.no MASTER"),
                server.run("click Bob 10"));
        // Slot 37 lies past the 27 menu slots, so it gets no reply at all.
        assertEquals(List.of(), server.run("click Bob 37"));
    }

    @Test
    void toggleIsKeptAcrossRejoinAndRestart() throws Exception {
        start("2026-12-15");
        server.run("join Alice");
        // Effects off is stored for this player, and after a rejoin the placeholder reads it back.
        assertHas(server.run("as Alice seasons toggle"), "[to Alice] §6[Seasons] §r§7Season effects are off.");
        server.run("quit Alice");
        server.run("join Alice");
        awaitPlaceholder("Alice", "%skseasons_effects%", "§7off");

        restart("2026-12-15");
        // After the restart the players file has a seasons-players section, so the choice is read
        // from disk, not from memory.
        assertHas(Files.readAllLines(data("data/players.yml").toPath()), "seasons-players:");
        server.run("join Alice");
        awaitPlaceholder("Alice", "%skseasons_effects%", "§7off");
        assertHas(server.run("as Alice seasons toggle"), "Season effects are on.");
        // From the console the toggle is refused because it needs a player.
        assertHas(server.run("seasons toggle"), "[to console] §6[Seasons] §r§cOnly players can do that.");
    }

    @Test
    void startStopAndAutoOverrideTheCalendarAcrossRestarts() {
        start("2026-12-15");
        // Names match in any case: 'Halloween' starts halloween.
        List<String> started = server.run("seasons start Halloween");
        assertHas(started, "[SKSeasons] INFO: Season started: halloween (Halloween)");
        assertHas(started, "[to console] §6[Seasons] §r§a§6Halloween §ais started by hand.");

        restart("2026-12-15");
        // The start by hand survives the restart and runs beside the calendar's winter.
        assertHas(server.lines(), "running now: halloween, winter.");
        List<String> stopped = server.run("seasons stop winter");
        assertHas(stopped, "[SKSeasons] INFO: Season ended: winter");
        assertHas(stopped, "§bWinter §7is stopped by hand.");
        // auto drops the override, and winter runs again because the day is inside its window.
        assertHas(server.run("seasons auto winter"), "§bWinter §7follows the calendar again: §arunning");

        // An unknown name is answered with the known ids in file order.
        assertEquals(List.of("[to console] §6[Seasons] §r§cThere is no season Nothing. §7Seasons: halloween, winter, easter"),
                server.run("seasons start Nothing"));
        // A missing season argument prints the usage for that subcommand.
        assertEquals(List.of("[to console] §6[Seasons] §r§7/seasons stop <season>"), server.run("seasons stop"));
        server.run("join Bob");
        assertEquals(List.of("[to Bob] §6[Seasons] §r§cYou may not do that."), server.run("as Bob seasons stop winter"));
    }

    @Test
    void reloadTakesUpAChangedSeasonsFile() throws IOException {
        start("2026-12-15");
        write("seasons.yml", "seasons:\n  spring: {name: Spring, from: 03-01, to: 12-31}\n");
        // The namespaced label works too; winter ends because the new file lacks it, and spring
        // starts because 15 December lies between 1 March and 31 December.
        List<String> reloaded = server.run("skseasons:seasons reload");
        assertHas(reloaded, "[SKSeasons] INFO: Season ended: winter");
        assertHas(reloaded, "[SKSeasons] INFO: Season started: spring (Spring)");
        assertHas(reloaded, "[to console] §6[Seasons] §r§aReloaded: 1 season(s), running: Spring");
    }

    @Test
    void tabCompletionOffersAdminsMore() {
        start("2026-12-15");
        server.run("join Alice op");
        server.run("join Bob");
        // Ops see all six subcommands; START in capitals, through the skseasons label, still
        // completes season ids.
        assertEquals(List.of("[tab] list, toggle, start, stop, auto, reload"), server.run("tab Alice seasons "));
        assertEquals(List.of("[tab] halloween, winter, easter"), server.run("tab Alice skseasons START "));
        // Completion filters by prefix in any case: E offers easter.
        assertEquals(List.of("[tab] easter"), server.run("tab Alice seasons auto E"));
        assertEquals(List.of("[tab] list, toggle"), server.run("tab Bob seasons "));
        // A player without permission gets no season names for admin subcommands.
        assertEquals(List.of("[tab]"), server.run("tab Bob seasons start "));
    }

    @Test
    void joiningPlayersAreGreetedAfterTheDelay() {
        start("2026-12-15");
        server.run("join Alice");
        // The greeting waits 60 ticks after the join: nothing at 59, then the message on tick 60.
        assertLacks(server.run("tick 59"), "[to Alice]");
        assertHas(server.run("tick 1"), "[to Alice] §6[Seasons] §r§7Now running: §bWinter §7- ends Jan 6 (in 22 days)");
    }

    @Test
    void placeholdersShowTheSeasons() {
        start("2026-12-15");
        server.run("join Alice");
        // Days left for winter is 22, halloween starts in 304, and winter starts in 0 because it
        // runs; an unknown placeholder stays as written.
        assertEquals(List.of("[papi] §bWinter winter §bWinter winter §aon 22 304 0 false §bWinter §arunning Dec 1 Jan 6 "
                        + "%skseasons_nope%"),
                server.run("papi Alice %skseasons_current% %skseasons_current_id% %skseasons_active% "
                        + "%skseasons_active_ids% %skseasons_effects% %skseasons_winter_days_left% "
                        + "%skseasons_halloween_starts_in% %skseasons_winter_starts_in% %skseasons_halloween_active% "
                        + "%skseasons_winter_name% %skseasons_winter_status% %skseasons_winter_start% "
                        + "%skseasons_winter_end% %skseasons_nope%"));
        server.run("seasons start halloween");
        // With two seasons running, names are joined with a grey comma and ids with a plain comma;
        // halloween's days left is empty while it runs by hand.
        assertEquals(List.of("[papi] §6Halloween§7, §bWinter halloween,winter  §astarted by hand"),
                server.run("papi Alice %skseasons_active% %skseasons_active_ids% %skseasons_halloween_days_left% "
                        + "%skseasons_halloween_status%"));
    }

    @Test
    void mobHeadsComeWithTheSeasonBurnAndComeOffAgain() throws IOException {
        write("seasons.yml", SEASONS);
        start("2026-10-20");
        // Only a NATURAL zombie gets the pumpkin; the spawner spawn and the pig do not, since only
        // ZOMBIE and NATURAL are listed.
        assertHas(server.run("spawn ZOMBIE"), "[spawn #1] ZOMBIE in world at 1.5 65.0 0.5 helmet=CARVED_PUMPKIN");
        assertHas(server.run("spawn ZOMBIE SPAWNER"), "helmet=none");
        assertHas(server.run("spawn PIG"), "helmet=none");
        // After 40 ticks the decorated zombie burns and the plain one does not.
        server.run("tick 40");
        List<String> mobs = server.run("mobs");
        assertTrue(mobs.get(0).matches("#1 ZOMBIE .* helmet=CARVED_PUMPKIN fire=1[0-9]{2}"), mobs.get(0));
        assertTrue(mobs.get(1).endsWith("fire=0"), mobs.get(1));
        // The decorated zombie drops nothing when killed, not even its head.
        assertEquals(List.of("[death #1] ZOMBIE", "[remove #1] ZOMBIE", "[drop] nothing"), server.run("kill 1"));

        server.run("spawn ZOMBIE");
        // With remove-when-season-ends set, stopping the season takes the helmets off mobs that
        // are loaded now.
        server.run("seasons stop halloween");
        assertHas(server.run("mobs"), "ZOMBIE world 4.5 65.0 0.5 helmet=none");

        // A season that keeps its heads at the end leaves them on; once it does not, they come off
        // when the mobs load again.
        write("seasons.yml", SEASONS.replace("remove-when-season-ends: true", "remove-when-season-ends: false"));
        server.run("seasons reload");
        server.run("seasons start halloween");
        server.run("spawn ZOMBIE");
        server.run("seasons stop halloween");
        assertHas(server.run("mobs"), "ZOMBIE world 5.5 65.0 0.5 helmet=CARVED_PUMPKIN");
        write("seasons.yml", SEASONS);
        server.run("seasons reload");
        // load makes the mobs load again, and with removal now set and the season off, the helmet
        // comes off.
        server.run("load");
        assertHas(server.run("mobs"), "ZOMBIE world 5.5 65.0 0.5 helmet=none");
    }

    @Test
    void batsBurstFromDecoratedMobsUpToTheCapAndVanish() throws IOException {
        write("seasons.yml", SEASONS);
        start("2026-10-20");
        server.run("join Alice");
        for (int i = 0; i < 3; i++) server.run("spawn ZOMBIE");
        // A decorated zombie killed by Alice lets out count 3 bats, with a POOF burst and the
        // takeoff sound.
        List<String> first = server.run("kill 2 Alice");
        assertEquals(3, count(first, "] BAT in world"));
        assertHas(first, "[particle world] POOF x12");
        assertHas(first, "[sound world] entity.bat.takeoff HOSTILE");
        // With max-alive 4, there is room for only one more bat after the first three.
        assertEquals(1, count(server.run("kill 3 Alice"), "] BAT in world"));
        // With four bats alive and no killer named, no bat comes out.
        assertEquals(0, count(server.run("kill 4"), "] BAT"));
        // The bats live for 2 seconds, so after 40 ticks all four are removed.
        assertEquals(4, count(server.run("tick 40"), "] BAT"));
    }

    @Test
    void ambientEffectsReachPlayersUntilTheyTurnThemOff() throws IOException {
        write("seasons.yml", SEASONS);
        start("2026-12-15");
        server.run("join Alice");
        // Over 100 ticks, a burst every 10 ticks makes 10 snowflake bursts, and every-seconds 5
        // with chance 1 makes one wind sound.
        List<String> outside = server.run("tick 100");
        assertEquals(10, count(outside, "[particle Alice] SNOWFLAKE x12"));
        assertEquals(1, count(outside, "[sound Alice] item.elytra.flying AMBIENT"));
        // After the teleport the outdoors-only particles stop, while the sound keeps playing.
        server.run("tp Alice 0.5 10 0.5");
        List<String> inside = server.run("tick 100");
        assertEquals(0, count(inside, "[particle Alice]"));
        assertEquals(1, count(inside, "[sound Alice] item.elytra.flying AMBIENT"));
        server.run("as Alice seasons toggle");
        // With effects off, nothing reaches Alice in 200 ticks.
        List<String> off = server.run("tick 200");
        assertLacks(off, "[particle Alice]");
        assertLacks(off, "[sound Alice]");
    }

    @Test
    void disableStopsEverythingAndSaves() throws IOException {
        write("seasons.yml", SEASONS);
        start("2026-10-20");
        server.run("join Alice op");
        server.run("spawn ZOMBIE");
        server.run("kill 2 Alice");
        server.run("seasons start winter");
        server.run("as Alice seasons toggle");
        server.run("as Alice seasons");
        // Only the lines after this point belong to the shutdown.
        int before = server.lines().size();
        server.stop();
        List<String> stopped = server.lines().subList(before, server.lines().size());
        assertHas(stopped, "[close Alice] §8Seasons");
        // The three bats from the kill are removed on shutdown.
        assertEquals(3, count(stopped, "] BAT"));
        // No task survives the stop: later ticks produce no lines.
        assertEquals(List.of(), server.run("tick 200"));
        // The start of winter by hand and Alice's settings are saved on the way out.
        assertHas(Files.readAllLines(data("data/server-state.yml").toPath()), "winter: true");
        assertHas(Files.readAllLines(data("data/players.yml").toPath()), "name: Alice");
    }
}
