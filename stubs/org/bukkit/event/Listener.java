// Stand-in for the Bukkit API's org.bukkit.event.Listener: marks a class with @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
