/*
 * Gives the rule tests two helpers: a logger whose records land in a caller's list so warnings can
 * be counted, and a YamlConfiguration built from inline text.
 */
package net.beltaza.seasons;

import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** What the rule tests share: a logger that keeps its messages, and YAML from a text. */
public final class Logs {

    private Logs() {}

    /** A logger that adds each message to {@code messages} instead of printing it. */
    public static Logger into(List<String> messages) {
        Logger log = Logger.getAnonymousLogger();
        // Without parent handlers, records never reach the console, and the list is the only place
        // they go.
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { messages.add(record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return log;
    }

    /**
     * Wraps the checked parse error in an unchecked IllegalArgumentException, so YAML text blocks
     * can be used inline with no throws clause.
     */
    public static YamlConfiguration yaml(String text) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(text);
        } catch (InvalidConfigurationException broken) {
            throw new IllegalArgumentException(broken);
        }
        return yaml;
    }
}
