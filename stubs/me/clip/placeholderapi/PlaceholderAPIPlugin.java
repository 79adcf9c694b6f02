// Stand-in for PlaceholderAPI's me.clip.placeholderapi.PlaceholderAPIPlugin: the plugin named
// PlaceholderAPI that the stand-in server lists; it holds the registered expansions of its server.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.Bukkit;

public class PlaceholderAPIPlugin extends org.bukkit.plugin.java.JavaPlugin {

    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    /** The current server's PlaceholderAPI, or null when it has none. */
    public static PlaceholderAPIPlugin getInstance() {
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderAPIPlugin papi ? papi : null;
    }

    /** Records an expansion; false when one with that identifier is already recorded. */
    public boolean register(PlaceholderExpansion expansion) {
        return expansions.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
    }

    public PlaceholderExpansion expansion(String identifier) {
        return expansions.get(identifier.toLowerCase(Locale.ROOT));
    }
}
