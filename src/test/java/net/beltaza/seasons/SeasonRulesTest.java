/*
 * Checks the rules beneath the plugin's jobs without running them: SeasonDate parsing and Easter
 * offsets, Window membership across New Year, and how SeasonsFile and the effect readers skip,
 * clamp and default bad entries. Each reader gets inline YAML through Logs.yaml and a logger that
 * collects warnings into the per-test list. A test can then assert both the parsed values and how
 * many warnings were logged. The plugin is loaded once, before all tests, only to make the
 * NamespacedKey that the readers use to mark items.
 */
package net.beltaza.seasons;

import static net.beltaza.seasons.Logs.yaml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.SoundCategory;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** The rules the jobs rest on: dates, windows, and what seasons.yml's readers skip, clamp and default. */
class SeasonRulesTest {

    @TempDir
    static File folder;
    static NamespacedKey key;

    /**
     * JUnit makes a new instance for each test method, so each test gets a new list and logger,
     * and warning counts never carry over from one test to the next.
     */
    final List<String> warnings = new ArrayList<>();
    final Logger log = Logs.into(warnings);

    @BeforeAll
    static void plugin() {
        // The key's namespace comes from the plugin that StandInServer.load returns; the heads
        // test later checks that picked items carry it.
        key = new NamespacedKey(new StandInServer(folder).load(), "decor");
    }


    @Test
    void seasonDatesParseFixedAndEasterDates() {
        // Spaces around the text are trimmed before parsing.
        assertEquals(LocalDate.of(2024, 10, 31), SeasonDate.parse(" 10-31 ").in(2024));
        // A leap day falls back to the 28th in other years.
        assertEquals(LocalDate.of(2023, 2, 28), SeasonDate.parse("02-29").in(2023));
        assertEquals(LocalDate.of(2024, 2, 29), SeasonDate.parse("02-29").in(2024));
        // Easter is computed for each year, so one rule gives three different days in three years.
        assertEquals(LocalDate.of(2024, 3, 31), SeasonDate.easter(2024));
        assertEquals(LocalDate.of(2025, 4, 20), SeasonDate.easter(2025));
        assertEquals(LocalDate.of(2026, 4, 5), SeasonDate.easter(2026));
        // An Easter date takes a signed day offset, with or without spaces and in any letter case:
        // 31 March 2024 minus 7 gives 24 March.
        assertEquals(LocalDate.of(2024, 3, 24), SeasonDate.parse("Easter - 7").in(2024));
        assertEquals(LocalDate.of(2024, 4, 1), SeasonDate.parse("easter+1").in(2024));
        // Each of these is rejected: empty text, month 13, a day the month never has, a year part,
        // an offset of 121, and a name that is neither a month-day nor Easter; the string is the
        // failure message, so a failing case names itself.
        for (String bad : List.of("", "13-01", "02-30", "10-31-2024", "easter+121", "halloween")) {
            assertThrows(IllegalArgumentException.class, () -> SeasonDate.parse(bad), bad);
        }
    }

    @Test
    void windowsRunAcrossNewYear() {
        // The end falls before the start in the year, so the window wraps past New Year; both end
        // days count as inside.
        Window winter = new Window(SeasonDate.parse("12-01"), SeasonDate.parse("01-06"));
        assertTrue(winter.contains(LocalDate.of(2026, 12, 1)));
        assertTrue(winter.contains(LocalDate.of(2027, 1, 6)));
        assertFalse(winter.contains(LocalDate.of(2027, 1, 7)));
        assertFalse(winter.contains(LocalDate.of(2026, 11, 30)));
        // at returns the concrete span holding the day, so a January day belongs to the span that
        // began the previous December.
        assertEquals(new Window.Span(LocalDate.of(2026, 12, 1), LocalDate.of(2027, 1, 6)),
                winter.at(LocalDate.of(2027, 1, 3)));
        // next gives the first span that starts after the day, here the coming December rather
        // than the span already under way.
        assertEquals(LocalDate.of(2027, 12, 1), winter.next(LocalDate.of(2027, 1, 3)).start());
        // Easter moves: the next window after Easter 2024 is the one of 2025.
        Window easter = new Window(SeasonDate.parse("easter-7"), SeasonDate.parse("easter+1"));
        // From 2 April 2024 the 2024 window is over, so next resolves Easter 2025 (20 April) minus
        // 7, which is 13 April.
        assertEquals(LocalDate.of(2025, 4, 13), easter.next(LocalDate.of(2024, 4, 2)).start());
    }

    @Test
    void seasonsFileSkipsBadKeysAndDefaultsTheRest() {
        // Keys are lowercased on the way in, so 'Winter' and 'winter' collide; the bad key and the
        // non-section value are dropped.
        Map<String, Season> seasons = SeasonsFile.read(yaml("""
                seasons:
                  Winter: {from: 12-01, to: 01-06, icon: stone_sword_of_doom, name: ''}
                  winter: {from: 01-01, to: 01-02}
                  'bad key!': {from: 01-01, to: 01-02}
                  plain: 5
                  broken: {from: 02-30, to: 03-01, enabled: false, announce: false, icon: WATER}
                """), key, log);
        // Only valid keys survive, lowercased and in file order, so the map's iteration order is
        // checked too.
        assertEquals(List.of("winter", "broken"), List.copyOf(seasons.keySet()));
        Season winter = seasons.get("winter");
        // The first in file order wins; a blank name falls back to the key as written.
        assertEquals("Winter", winter.name());
        // An unknown icon name falls back to PAPER instead of dropping the season.
        assertEquals(Material.PAPER, winter.icon());
        // Omitted flags default to on and an omitted heads section to OFF.
        assertTrue(winter.enabled() && winter.announce());
        assertEquals(HeadsEffect.OFF, winter.heads());
        Season broken = seasons.get("broken");
        // A bad date does not drop the season: it keeps its other settings with a null window, and
        // without a window it is never on the calendar.
        assertNull(broken.window());
        assertEquals(Material.PAPER, broken.icon());
        assertFalse(broken.onCalendar(LocalDate.of(2026, 2, 15)));
        // The warning list is the failure message, so a changed count shows which messages differ.
        assertEquals(5, warnings.size(), String.valueOf(warnings));

        // A file without a seasons section gives an empty map, not an error.
        assertTrue(SeasonsFile.read(yaml("other: 1"), key, log).isEmpty());
    }

    @Test
    void headsClampTheChanceSkipUnusableHeadsAndPickByWeight() {
        Set<String> unknown = new TreeSet<>();
        // Unknown mob and spawn-reason names go into the caller's set instead of failing the read.
        HeadsEffect heads = HeadsEffect.read(yaml("""
                enabled: true
                chance: 2
                mobs: [zombie, UNICORN]
                spawn-reasons: [natural, WISHING]
                worlds: [World]
                heads:
                  a: {weight: 5, material: CARVED_PUMPKIN, amount: 3}
                  none: {weight: 0, material: PUMPKIN}
                  bad: {weight: 4, material: NOT_A_THING}
                  b: {weight: 3, material: JACK_O_LANTERN}
                  c: {material: PUMPKIN}
                """), "h", key, log, unknown);
        // A chance of 2 is clamped to 1.0 and warned about, as the last warning check shows.
        assertEquals(1.0, heads.chance());
        assertEquals(Set.of("UNICORN", "WISHING"), unknown);
        // 9 is a's 5 plus b's 3 plus c's default weight of 1; none, with weight 0, and bad, with
        // an unknown material, are left out.
        assertEquals(9, heads.totalWeight());
        // World names match in any case, and the listed mobs and worlds limit where heads go.
        assertTrue(heads.accepts(EntityType.ZOMBIE, org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason.NATURAL, "WORLD"));
        assertFalse(heads.accepts(EntityType.ZOMBIE, org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason.NATURAL, "world_nether"));
        assertFalse(heads.accepts(EntityType.SKELETON, org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason.NATURAL, "world"));
        // Rolls 0-4 pick a, 5-7 b, 8 c; each pick is a marked single copy.
        assertEquals(Material.JACK_O_LANTERN, heads.pick(roll(6)).getType());
        assertEquals(Material.PUMPKIN, heads.pick(roll(8)).getType());
        // a asks for amount 3, but the pick still comes out as one item.
        var picked = heads.pick(roll(0));
        assertEquals(1, picked.getAmount());
        assertTrue(picked.getItemMeta().getPersistentDataContainer()
                .has(key, org.bukkit.persistence.PersistentDataType.BYTE));
        assertTrue(warnings.stream().anyMatch(w -> w.startsWith("h.chance 2.0")));

        // A NaN chance falls back to 0.5, and an enabled section with no mobs or heads accepts no
        // spawn and picks nothing.
        HeadsEffect empty = HeadsEffect.read(yaml("enabled: true\nchance: .nan"), "e", key, log, unknown);
        assertEquals(0.5, empty.chance());
        assertFalse(empty.accepts(EntityType.ZOMBIE, org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason.NATURAL, "world"));
        assertNull(empty.pick(new Random()));
    }

    /**
     * Only nextInt(int) is overridden, so pick must draw through it to land on the chosen point of
     * the weight range.
     */
    private static Random roll(int value) {
        return new Random() {
            @Override public int nextInt(int bound) { return value; }
        };
    }

    @Test
    void particlesClampTheirLayersAndSkipUnusableOnes() {
        // The unknown type and ITEM, which needs item data, are dropped; the data-free SNOWFLAKE
        // stays with null data.
        ParticleEffect effect = ParticleEffect.read(yaml("""
                enabled: true
                every-ticks: 2
                worlds: [World]
                layers:
                  dust: {type: dust, color: 'GG0000', size: 9, count: 500, radius: 50, height-min: 5, height-max: 2, speed: -1}
                  tint: {type: ENTITY_EFFECT, color: '#1FF0000'}
                  item: {type: ITEM}
                  gone: {type: NO_SUCH_PARTICLE}
                  plain: {type: SNOWFLAKE}
                """), "p", log);
        // An interval of 2 ticks is raised to 5.
        assertEquals(5, effect.everyTicks());
        assertTrue(effect.allows("WORLD") && !effect.allows("world_nether"));
        assertEquals(3, effect.layers().size());
        ParticleEffect.Layer dust = effect.layers().get(0);
        // The unreadable colour becomes white, and the dust size of 9 is capped at 4.
        assertEquals(Color.WHITE, ((Particle.DustOptions) dust.data()).getColor());
        assertEquals(4f, ((Particle.DustOptions) dust.data()).getSize());
        // Count 500 is clamped to 200 and radius 50 to 32; the swapped heights are put back in
        // order, and the negative speed becomes 0.
        assertEquals(200, dust.count());
        assertEquals(32.0, dust.radius());
        assertEquals(2.0, dust.minHeight());
        assertEquals(5.0, dust.maxHeight());
        assertEquals(0.0, dust.speed());
        // For ENTITY_EFFECT the data is a bare Color; '#1FF0000' is accepted with its '#' and ends
        // up as red 0xFF0000.
        assertEquals(Color.fromRGB(0xFF0000), effect.layers().get(1).data());
        assertNull(effect.layers().get(2).data());
        assertEquals(3, warnings.size(), String.valueOf(warnings));

        // A missing section reads as the shared OFF value, while an enabled section without layers
        // is on but shows nothing.
        assertEquals(ParticleEffect.OFF, ParticleEffect.read(null, "p", log));
        ParticleEffect none = ParticleEffect.read(yaml("enabled: true"), "n", log);
        assertTrue(none.enabled() && none.layers().isEmpty());
    }

    @Test
    void soundsClampTheirEntriesAndFallBackToAmbient() {
        SoundEffect sounds = SoundEffect.read(yaml("""
                enabled: true
                every-seconds: 0
                chance: 3
                category: NOISE
                distance-min: 10
                distance-max: 4
                list:
                  loud: {sound: ' block.snow.step ', volume: 5, pitch: 0.2}
                  silent: {volume: 1}
                """), "s", log);
        // Zero seconds is raised to 1 and a chance of 3 capped at 1.0; the unknown category falls
        // back to AMBIENT.
        assertEquals(1, sounds.everySeconds());
        assertEquals(1.0, sounds.chance());
        assertEquals(SoundCategory.AMBIENT, sounds.category());
        // The maximum distance of 4 is below the minimum, so it is raised to 10.
        assertEquals(10.0, sounds.minDistance());
        assertEquals(10.0, sounds.maxDistance());
        // The sound name is trimmed, volume 5 is capped at 4 and pitch 0.2 raised to 0.5; the
        // entry with no sound is dropped.
        assertEquals(List.of(new SoundEffect.Entry("block.snow.step", 4f, 0.5f)), sounds.list());
        assertEquals(1, warnings.size(), String.valueOf(warnings));
    }

    @Test
    void batsClampTheirNumbersAndDropParticlesThatNeedData() {
        BatEffect bats = BatEffect.read(yaml("""
                enabled: true
                chance: -1
                count: 50
                seconds: 0
                max-alive: -5
                sound: ' entity.bat.takeoff '
                particle: dust
                """), "b", log);
        // Chance -1 becomes 0, count 50 becomes 10, seconds 0 becomes 1, max-alive -5 becomes 0,
        // and dust becomes null because it needs data.
        assertEquals(new BatEffect(true, 0, 10, 1, true, 0, "entity.bat.takeoff", null), bats);
        // An unknown particle gives null rather than a default, while a lowercase name for a
        // particle that needs no data resolves.
        assertNull(BatEffect.read(yaml("particle: NO_SUCH"), "b", log).particle());
        assertEquals(Particle.POOF, BatEffect.read(yaml("particle: poof"), "b", log).particle());
        assertEquals(2, warnings.size(), String.valueOf(warnings));
        // A missing section gives the shared OFF record.
        assertEquals(BatEffect.OFF, BatEffect.read(null, "b", log));
    }
}
