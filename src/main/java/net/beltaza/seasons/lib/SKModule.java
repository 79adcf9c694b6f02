/*
 * Gives every plugin built on this library two shared helpers on top of JavaPlugin. One switches
 * the plugin off through the server's plugin manager; the other tells the plugin's own commands
 * from another plugin's that share a label.
 */
package net.beltaza.seasons.lib;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The base of a plugin built on this library: what every module needs from the server
 * beyond {@link JavaPlugin} itself.
 */
public abstract class SKModule extends JavaPlugin {

    /** Disables this plugin through the server, for a start that failed half-way. */
    protected void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }

    /** Whether the command belongs to this plugin, and not to another one with the same label. */
    protected boolean owns(PluginCommand command) {
        return command.getPlugin() == this;
    }
}
