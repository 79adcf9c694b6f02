// Stand-in for the Bukkit API's org.bukkit.plugin.java.JavaPlugin: the base of a plugin class; the
// stand-in server creates it with its no-arg constructor and then hands it its server and folder.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private volatile boolean enabled;

    /** Called once by the stand-in server's loader, right after the constructor. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        String name = description.getName();
        // Not registered with the LogManager: each server's plugin logs through that server.
        logger = new Logger(name, null) { };
        logger.setLevel(Level.INFO);
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            private final SimpleFormatter text = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                server.print("[" + name + "] " + record.getLevel().getName() + ": " + text.formatMessage(record));
                if (record.getThrown() != null) server.print("  " + record.getThrown());
            }

            @Override public void flush() { }

            @Override public void close() { }
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Sets the state, then runs onEnable or onDisable when it changed (the plugin manager calls it). */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    /** This plugin's command by name or alias, or null. */
    public PluginCommand getCommand(String name) {
        // Bukkit lower-cases the name and tries it unprefixed first, but this stub looks up only
        // the prefixed key and keeps the name's case.
        PluginCommand command = server.getPluginCommand(getName().toLowerCase(Locale.ROOT) + ":" + name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    /** The loaded plugin whose main class's package holds {@code type}. */
    @SuppressWarnings("unchecked")
    public static <T extends JavaPlugin> T getProvidingPlugin(Class<?> type) {
        // Bukkit finds the plugin through the class loader that loaded type, but this stub matches
        // the package of each plugin's main class instead.
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            String prefix = plugin.getClass().getPackageName() + ".";
            if (plugin instanceof JavaPlugin && type.getName().startsWith(prefix)) return (T) plugin;
        }
        throw new IllegalArgumentException(type.getName() + " does not come from a loaded plugin");
    }

    @Override public Logger getLogger() { return logger; }

    @Override public File getDataFolder() { return dataFolder; }

    @Override public PluginDescriptionFile getDescription() { return description; }

    @Override public Server getServer() { return server; }

    @Override public boolean isEnabled() { return enabled; }

    @Override public String getName() { return description.getName(); }

    @Override
    public InputStream getResource(String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }
}
