package net.beltaza.seasons;

import java.util.Map;

import net.beltaza.seasons.lib.SKModule;
import net.beltaza.seasons.lib.config.ConfigFile;
import net.beltaza.seasons.lib.platform.Startup;
import net.beltaza.seasons.lib.text.Text;

import org.bukkit.command.CommandSender;

/**
 * The plugin base: loads {@code settings.yml}, runs the subclass's
 * startup and shutdown, and sends the messages of its {@code messages:}
 * section with the configured {@code prefix}.
 */
public abstract class SeasonsBase extends SKModule {

    /**
     * Volatile, so a reload's new ConfigFile is seen by other threads reading messages.
     */
    private volatile ConfigFile config;

    /** The plugin's startup. */
    protected abstract void start() throws Exception;

    /** The plugin's shutdown: flush, save, unhook. Optional. */
    protected void stop() {
    }

    @Override
    public final void onEnable() {
        // Loaded before start(), so startup code can read settings.yml.
        config = new ConfigFile(this, "settings.yml").load(true);
        try {
            start();
            // Only reached when start() did not throw.
            Startup.melde(this);
        } catch (Exception failed) {
            getLogger().severe("Startup failed - check plugins/" + getName()
                    + "/" + config.realPath());
            failed.printStackTrace();
            // a failed plugin disables itself
            disableSelf();
        }
    }

    @Override
    public final void onDisable() {
        stop();
    }

    protected ConfigFile config() {
        return config;
    }

    protected void reloadConfigFile() {
        // Swaps in a whole new object; a caller that took config() earlier keeps the old one.
        config = new ConfigFile(this, "settings.yml").load(true);
    }

    /** The configured message prefix. */
    protected String prefix() {
        // Guards against an explicit null for prefix in the file.
        String p = config.yaml().getString("prefix", "");
        return p == null ? "" : p;
    }

    /** One message from the config, prefixed and coloured; empty messages are not sent. */
    public void message(CommandSender to, String key, Map<String, String> values) {
        String message = config.yaml().getString("messages." + key, "");
        // A missing or empty key silently disables that message.
        if (message == null || message.isEmpty()) {
            return;
        }
        // The prefix is joined before substitution, so placeholders in the prefix are filled as
        // well.
        to.sendMessage(Text.chat(Text.apply(prefix() + message, values)));
    }

    public void message(CommandSender to, String key) {
        message(to, key, Map.of());
    }

    /** One message as a raw string (commands printing their own lines). */
    String text(String key, Map<String, String> values) {
        String message = config.yaml().getString("messages." + key, "");
        // No prefix is added here, and a missing key gives "".
        return message == null ? "" : Text.apply(message, values);
    }
}
