package net.beltaza.seasons;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * PlaceholderAPI bridge. Everything here forwards into the main class so both sides read
 * the exact same values.
 */
final class SeasonsPlaceholders extends PlaceholderExpansion {

    private final SeasonsPlugin plugin;

    private SeasonsPlaceholders(SeasonsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Passes on PlaceholderAPI's result. false means the expansion was not registered.
     */
    static boolean register(SeasonsPlugin plugin) {
        return new SeasonsPlaceholders(plugin).register();
    }

    @Override public String getIdentifier() { return "skseasons"; }
    @Override public String getAuthor() { return "Example Studio"; }
    @Override public String getVersion() { return plugin.getDescription().getVersion(); }
    @Override public boolean persist() { return true; } // stays across /papi reload

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // params is the text after "skseasons_". player may be null, and it is forwarded as given.
        return plugin.placeholder(player, params);
    }
}
