// Stand-in for the Bukkit API's org.bukkit.configuration.InvalidConfigurationException: the
// checked exception a configuration throws for text it cannot read.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
