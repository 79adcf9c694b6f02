/*
 * Checks the shared library against a new StandInServer for each test, with the plugin loaded from
 * a JUnit temporary folder. ConfigFile must copy and top up bundled files. Text and Placeholders
 * must translate codes and fill placeholders, MenuConfig must trim oversized layouts and render
 * them, Items must turn sections into stacks, and StorageFactory storages must persist to YAML.
 * Problems are checked in two places: MenuConfig and Items report through log into the warnings
 * list, while ConfigFile and storage warnings go to the plugin's logger and are found in
 * server.lines() by warned.
 */
package net.beltaza.seasons.lib;

import static net.beltaza.seasons.Logs.yaml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import net.beltaza.seasons.Logs;
import net.beltaza.seasons.lib.config.ConfigFile;
import net.beltaza.seasons.lib.gui.MenuConfig;
import net.beltaza.seasons.lib.item.Items;
import net.beltaza.seasons.lib.storage.Storage;
import net.beltaza.seasons.lib.storage.StorageFactory;
import net.beltaza.seasons.lib.text.Placeholders;
import net.beltaza.seasons.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** The library's rules the plugin's jobs rest on: config files, texts, menus, items and storage. */
class LibraryRulesTest {

    /**
     * JUnit injects a new empty directory for every test method and deletes it afterwards, so
     * files written by one test never reach the next; the server is built on it.
     */
    @TempDir
    File folder;
    StandInServer server;
    Plugin plugin;

    /**
     * Holds what is logged through log, in order; the menu and item tests check its size and index
     * into it, so one extra warning from MenuConfig or Items fails them. JUnit makes a new test
     * instance per method, so the list starts empty each time.
     */
    final List<String> warnings = new ArrayList<>();
    final Logger log = Logs.into(warnings);

    /**
     * Runs before each test: a fresh server on the temporary folder, and the plugin that
     * server.load() returns, whose data folder the helpers and the ConfigFile calls use.
     */
    @BeforeEach
    void plugin() {
        server = new StandInServer(folder);
        plugin = server.load();
    }


    /**
     * Matches only printed server lines that start with the plugin logger's warning prefix and
     * then start, so it sees ConfigFile and storage warnings but never what goes into the warnings
     * list.
     */
    private boolean warned(String start) {
        return server.lines().stream().anyMatch(line -> line.startsWith("[SKSeasons] WARNING: " + start));
    }

    /**
     * Creates or overwrites a file in the plugin's data folder; Files.writeString does not create
     * missing folders, so the storage test writes data/players.yml only after a flush has made
     * data/.
     */
    private void write(String name, String text) throws IOException {
        Files.writeString(new File(plugin.getDataFolder(), name).toPath(), text);
    }

    /**
     * The first load finds no seasons.yml, writes the bundled one into the data folder and reads
     * its halloween entry. After the owner's file keeps only winter, with no name, reloading with
     * "seasons" named leaves that section exactly as written, while settings.yml, loaded with
     * nothing named, gets date-format and prefix added beside the owner's check-seconds of 5.
     */
    @Test
    void configFilesFillFromTheBundleButNotBelowOwnSections() throws IOException {
        YamlConfiguration seasons = new ConfigFile(plugin, "seasons.yml").load(true, "seasons").yaml();
        assertTrue(new File(plugin.getDataFolder(), "seasons.yml").isFile());
        assertEquals("&6Halloween", seasons.getString("seasons.halloween.name"));
        // The owner deleted halloween, easter and winter's name: none of them comes back.
        write("seasons.yml", "seasons:\n  winter: {from: 12-01, to: 01-06}\n");
        seasons = new ConfigFile(plugin, "seasons.yml").load(true, "seasons").yaml();
        assertEquals(Set.of("winter"), seasons.getConfigurationSection("seasons").getKeys(false));
        assertNull(seasons.get("seasons.winter.name"));

        write("settings.yml", "language: ' de '\ncalendar: {check-seconds: 5}\n");
        YamlConfiguration settings = new ConfigFile(plugin, "settings.yml").load(true).yaml();
        assertEquals(5, settings.getInt("calendar.check-seconds", 0));
        assertEquals("MMM d", settings.getString("calendar.date-format"));
        assertEquals("&6[Seasons] &r", settings.getString("prefix"));
        // ConfigFile.language follows the file on disk without a new load: ' de ' is trimmed and
        // upper-cased to DE, and an empty value gives EN.
        assertEquals("DE", ConfigFile.language(plugin));
        write("settings.yml", "language: ''\n");
        assertEquals("EN", ConfigFile.language(plugin));

        // An unclosed flow list makes the file unreadable; the load warns through the plugin
        // logger and still gives the bundled prefix instead of failing.
        write("settings.yml", "prefix: [broken\n");
        settings = new ConfigFile(plugin, "settings.yml").load(true).yaml();
        assertTrue(warned("settings.yml is not valid YAML"), String.valueOf(server.lines()));
        assertEquals("&6[Seasons] &r", settings.getString("prefix"));
    }

    @Test
    void textsTranslateCodesAndMenusDropUnfilledPlaceholders() {
        // Codes match in either case and come out lower case (&L becomes §l), while &z, which is
        // no colour or format code, stays as written.
        assertEquals("§6Gold §lBOLD §cred &zx", Text.chat("&6Gold &LBOLD &Cred &zx"));
        // strip removes & and § codes alike, in any case, &r included.
        assertEquals("Gold BOLD x", Text.strip("&6Gold §LBOLD &rx"));
        // Only named placeholders are filled: %n% becomes 5 and the % after it stays, giving 5%.
        assertEquals("Alice has 5%", Text.apply("%who% has %n%%", Map.of("who", "Alice", "n", "5")));
        // Null gives an empty string from all four methods.
        assertEquals("", Text.chat(null) + Text.strip(null) + Text.apply(null, Map.of())
                + Placeholders.imMenue((String) null));
        // imMenue drops a placeholder nobody filled but keeps a lone percent sign and the space in
        // front of the dropped placeholder.
        assertEquals("Chance: 50% ", Placeholders.imMenue("Chance: 50% %chance%"));
        // The list form works line by line: a%my_effects% loses its placeholder and 100% is
        // untouched.
        assertEquals(List.of("a", "100%"), Placeholders.imMenue(List.of("a%my_effects%", "100%")));
    }

    @Test
    void menusCutTheirLayoutAndDrawOnlyItemsThatCanBeBuilt() {
        MenuConfig menu = MenuConfig.load(yaml("""
                menu:
                  filler-symbol: '-'
                  layout: ['-ab------x', '-k-', '', '', '', '', 'bbbbbbbbb']
                items:
                  filler: {symbol: '#', material: GRAY_STAINED_GLASS_PANE}
                  clock: {symbol: a, material: CLOCK, name: '&e%who%', action: toggle}
                  bad: {symbol: b, material: NOT_A_THING, action: close}
                """), "menu.layout", log);
        // Seven layout rows are cut to six, which drops the all-b bottom row; the ten-symbol first
        // row loses its tenth symbol, x, so b is left only at slot 2 (row 0, column 2).
        assertEquals(6, menu.rows());
        assertEquals(List.of(), menu.layout().slotsOf('x'));
        assertEquals(List.of(2), menu.layout().slotsOf('b'));
        // Exactly three warnings at load, in order: the row count, the long row (rows counted from
        // 1) and bad's unknown material.
        assertEquals(3, warnings.size(), String.valueOf(warnings));
        assertTrue(warnings.get(0).startsWith("menu.layout has 7 rows"), warnings.get(0));
        assertTrue(warnings.get(1).startsWith("menu.layout row 1 '-ab------x'"), warnings.get(1));
        assertTrue(warnings.get(2).startsWith("items.bad.material"), warnings.get(2));

        // Slot 10 is the k of the second row (9 + 1); the egg put there beforehand shows that
        // render leaves alone the slots of the symbol passed as its last argument.
        Inventory inventory = Bukkit.createInventory(null, 27, "t");
        inventory.setItem(10, new ItemStack(Material.EGG));
        menu.render(inventory, Map.of("who", "Alice"), 'k');
        // Slot 0 holds the '-' filler symbol, so it gets the filler item although that item's own
        // symbol is '#'; slot 1 gets the clock with %who% filled and coloured; slot 2, bad's slot,
        // stays empty because its item could not be built.
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, inventory.getItem(0).getType());
        assertEquals("§eAlice", inventory.getItem(1).getItemMeta().getDisplayName());
        assertNull(inventory.getItem(2));
        assertEquals(Material.EGG, inventory.getItem(10).getType());
        // Rendering adds no warning: the bad material was reported once, at load.
        assertEquals(3, warnings.size(), String.valueOf(warnings));
        // Actions come only from items that were built: toggle at the clock's slot, none at the
        // filler, and bad's close never at slot 2.
        assertEquals("toggle", menu.actionAt(1));
        assertNull(menu.actionAt(0));
        assertNull(menu.actionAt(2));
    }

    @Test
    void itemsTakeValuesAndColoursAndLeaveOutWhatIsNoItem() {
        YamlConfiguration yaml = yaml("""
                items:
                  clock: {material: ' clock ', amount: 99, name: '&e%who%', lore: ['&7%n% left', '%gone%']}
                  egg: {material: EGG, amount: 0}
                  none: {name: x}
                  air: {material: AIR}
                  water: {material: 'minecraft:water'}
                """);
        ItemStack clock = Items.read(yaml.getConfigurationSection("items.clock"), log, Map.of("who", "Al", "n", "3"));
        // ' clock ' with its spaces still matches CLOCK; amount 99 is cut to 64 and 0 raised to 1,
        // neither with a warning. Name and lore are coloured and filled, but an unfilled %gone%
        // stays in the lore, unlike menu texts passed through imMenue.
        assertEquals(Material.CLOCK, clock.getType());
        assertEquals(64, clock.getAmount());
        assertEquals("§eAl", clock.getItemMeta().getDisplayName());
        assertEquals(List.of("§73 left", "%gone%"), clock.getItemMeta().getLore());
        assertEquals(1, Items.read(yaml.getConfigurationSection("items.egg"), log, Map.of()).getAmount());
        // A section with no material, AIR and water, which is no item, all give null; in total
        // there are three warnings, the first from none and the third from water.
        for (String name : List.of("none", "air", "water")) {
            assertNull(Items.read(yaml.getConfigurationSection("items." + name), log, Map.of()), name);
        }
        assertEquals(3, warnings.size(), String.valueOf(warnings));
        assertTrue(warnings.get(0).startsWith("items.none.material"), warnings.get(0));
        assertTrue(warnings.get(2).startsWith("items.water.material"), warnings.get(2));
    }

    @Test
    void storageReadsBackWhatItFlushedAndStartsEmptyOnABrokenFile() throws IOException {
        // A section naming file puts the data at that path under the data folder; after flush a
        // new storage reads the same map back, with 007 kept as a string.
        Storage storage = StorageFactory.baue(plugin, yaml("file: data/prefs.yml"));
        storage.write("ns", "k1", Map.of("effects", "true", "name", "007"));
        storage.flush();
        assertTrue(new File(plugin.getDataFolder(), "data/prefs.yml").isFile());
        Storage again = StorageFactory.baue(plugin, yaml("file: data/prefs.yml"));
        assertEquals(Map.of("effects", "true", "name", "007"), again.read("ns", "k1"));
        // A key never written reads as an empty map, not null.
        assertEquals(Map.of(), again.read("ns", "k2"));

        // Without a section the storage uses data/players.yml.
        Storage plain = StorageFactory.baue(plugin, null);
        plain.write("ns", "k", Map.of("f", "v"));
        plain.flush();
        assertTrue(new File(plugin.getDataFolder(), "data/players.yml").isFile());
        // A broken file is reported through the plugin logger and read as empty; after new data is
        // flushed, the broken text is found unchanged in players.yml.broken.
        write("data/players.yml", "ns: [broken\n");
        Storage broken = StorageFactory.baue(plugin, null);
        assertTrue(warned("players.yml could not be read"), String.valueOf(server.lines()));
        assertEquals(Map.of(), broken.read("ns", "k"));
        broken.write("ns", "k", Map.of("f", "v"));
        broken.flush();
        assertEquals("ns: [broken\n", Files.readString(new File(plugin.getDataFolder(), "data/players.yml.broken").toPath()));
    }
}
