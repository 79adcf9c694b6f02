// Stand-in for the Bukkit API's org.bukkit.plugin.Plugin: what the server and other code see of a
// plugin.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {

    String getName();

    Logger getLogger();

    File getDataFolder();

    PluginDescriptionFile getDescription();

    Server getServer();

    boolean isEnabled();

    InputStream getResource(String filename);
}
