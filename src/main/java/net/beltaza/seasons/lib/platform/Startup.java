/*
 * Logs one info line through the plugin's own logger once a module has started. The line names the
 * plugin and the version from its description.
 */
package net.beltaza.seasons.lib.platform;

import org.bukkit.plugin.Plugin;

/** The line a module logs once it has started. */
public final class Startup {

    private Startup() {}

    /** Logs the plugin's name and version, so the log shows which build is running. */
    public static void melde(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " " + plugin.getDescription().getVersion() + " enabled.");
    }
}
