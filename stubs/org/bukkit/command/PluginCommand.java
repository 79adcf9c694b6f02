// Stand-in for the Bukkit API's org.bukkit.command.PluginCommand: a plugin.yml command that hands
// execution and completion to the executor and completer the plugin set.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {

    private final Plugin owner;
    private volatile CommandExecutor executor;
    private volatile TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    /** Run by the server for a typed or dispatched command. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit throws CommandException here and then tests the command's permission; this stub
        // throws IllegalStateException and tests no permission.
        if (!owner.isEnabled()) throw new IllegalStateException(owner.getName() + " is disabled");
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    /** The completions for the last argument; empty when there is no completer. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> options = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        return options == null ? List.of() : options;
    }
}
