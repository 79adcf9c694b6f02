// Stand-in for PlaceholderAPI's me.clip.placeholderapi.expansion.PlaceholderExpansion: the base of
// a plugin's placeholders, recorded with the server's PlaceholderAPI on register().
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() { return false; }

    /**
     * Always null here; PlaceholderAPI's default hands the request to onPlaceholderRequest.
     */
    public String onRequest(OfflinePlayer player, String params) { return null; }

    /** False when PlaceholderAPI is missing or already has an expansion with this identifier. */
    public boolean register() {
        PlaceholderAPIPlugin papi = PlaceholderAPIPlugin.getInstance();
        return papi != null && papi.register(this);
    }
}
