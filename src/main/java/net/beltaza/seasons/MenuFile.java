package net.beltaza.seasons;

import java.util.List;

import net.beltaza.seasons.lib.config.ConfigFile;
import net.beltaza.seasons.lib.gui.MenuConfig;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * The menu file - how {@code /seasons} looks. Resolved once when constructed.
 *
 * <p>The seasons themselves come from {@code seasons.yml}; this file only decides where they and
 * the filler sit and what the labels say. Seasons without a content slot are warned about.
 */
public final class MenuFile {

    private final MenuConfig config;
    private final char contentSymbol;
    private final List<Integer> contentSlots;

    private final String seasonName;
    private final List<String> seasonLore;
    private final List<String> adminLore;
    private final boolean glowWhenRunning;

    private final String effectOn;
    private final String effectOff;
    private final String nameHeads;
    private final String nameParticles;
    private final String nameSounds;
    private final String nameBats;

    /**
     * {@code seasonCount} is only here to warn about seasons that have no slot in the layout.
     */
    public MenuFile(Plugin plugin, String name, int seasonCount) {
        YamlConfiguration yaml = new ConfigFile(plugin, name).load(true, "items").yaml();

        this.config = MenuConfig.load(yaml, "menu.layout", plugin.getLogger());

        String symbol = yaml.getString("menu.content-symbol", "o");
        // Only the first character counts: "ab" uses 'a', and a null or empty value uses 'o'.
        this.contentSymbol = symbol == null || symbol.isEmpty() ? 'o' : symbol.charAt(0);
        // The slots are resolved once here; later layout lookups are not repeated.
        this.contentSlots = List.copyOf(config.layout().slotsOf(contentSymbol));

        // The default is kept as raw text; nothing here replaces %name%.
        this.seasonName = yaml.getString("season.name", "%name%");
        this.seasonLore = List.copyOf(yaml.getStringList("season.lore"));
        this.adminLore = List.copyOf(yaml.getStringList("season.admin-lore"));
        this.glowWhenRunning = yaml.getBoolean("season.glow-when-running", true);

        this.effectOn = yaml.getString("effects.line-on", "&a+ &f%effect%");
        this.effectOff = yaml.getString("effects.line-off", "&7- %effect%");
        this.nameHeads = yaml.getString("effects.names.mob-heads", "Mob heads");
        this.nameParticles = yaml.getString("effects.names.particles", "Particles");
        this.nameSounds = yaml.getString("effects.names.sounds", "Sounds");
        this.nameBats = yaml.getString("effects.names.bats", "Bats");

        // This is only a warning; loading goes on with the overlapping symbols.
        if (contentSymbol == config.fillerSymbol()) {
            plugin.getLogger().warning(name + ": menu.content-symbol is the same character as "
                    + "menu.filler-symbol, so the whole background is season space.");
        }
        // With 3 slots and 5 seasons the warning names the last 2 as reachable only through
        // /seasons list.
        if (contentSlots.size() < seasonCount) {
            plugin.getLogger().warning(name + " has " + contentSlots.size() + " season slot(s) ('"
                    + contentSymbol + "') but seasons.yml has " + seasonCount + " seasons - the last "
                    + (seasonCount - contentSlots.size()) + " are only in /seasons list. Add '"
                    + contentSymbol + "' to the layout.");
        }
    }

    public MenuConfig config() {
        return config;
    }

    /** The slots seasons are drawn into. */
    public List<Integer> contentSlots() {
        return contentSlots;
    }

    public String title() {
        return config.title();
    }

    public int rows() {
        return config.rows();
    }

    char contentSymbol() {
        return contentSymbol;
    }

    String seasonName() {
        return seasonName;
    }

    List<String> seasonLore() {
        return seasonLore;
    }

    List<String> adminLore() {
        return adminLore;
    }

    boolean glowWhenRunning() {
        return glowWhenRunning;
    }

    /**
     * The four effect summary lines - heads, particles, sounds, bats - each in its on or off form.
     */
    List<String> effectLines(Season season) {
        // The fixed order is heads, particles, sounds, bats. Each line follows only the effect's
        // enabled flag.
        return List.of(
                line(season.heads().enabled(), nameHeads),
                line(season.particles().enabled(), nameParticles),
                line(season.sounds().enabled(), nameSounds),
                line(season.bats().enabled(), nameBats));
    }

    private String line(boolean enabled, String name) {
        // Only %effect% is replaced; any other placeholder in the line stays as written.
        return (enabled ? effectOn : effectOff).replace("%effect%", name);
    }
}
