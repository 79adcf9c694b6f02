// Stand-in for the Bukkit API's org.bukkit.plugin.PluginManager: a plain class holding the plugins
// and their @EventHandler methods, which it calls in priority order.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import standin.Ticks;

public class PluginManager {

    private record Handler(Plugin plugin, Listener listener, Method method, EventPriority priority,
            boolean ignoreCancelled) { }

    private final Server server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /** Lists a loaded plugin (the stand-in server's loader calls this). */
    public void addPlugin(Plugin plugin) { plugins.add(plugin); }

    public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
    }

    public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }

    /**
     * Unlike Bukkit, registering for a plugin that is not enabled is not refused with
     * IllegalPluginAccessException here.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned here, while Bukkit also registers non-public
        // @EventHandler methods that the listener class declares itself.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true); // listener classes are often package-private
            handlers.add(new Handler(plugin, listener, method, handler.priority(), handler.ignoreCancelled()));
        }
    }

    public void callEvent(Event event) {
        List<Handler> order = new ArrayList<>(handlers);
        order.sort(Comparator.comparing(Handler::priority));
        for (Handler handler : order) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            if (handler.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException failed) {
                handler.plugin().getLogger().log(Level.SEVERE, "Could not pass event "
                        + event.getClass().getSimpleName() + " to " + handler.plugin().getName(), failed.getCause());
            } catch (IllegalAccessException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
    }

    /**
     * Unlike Bukkit, no PluginEnableEvent is called after enabling and no PluginDisableEvent after
     * disabling.
     */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable failed) {
            plugin.getLogger().log(Level.SEVERE, "Error while enabling " + plugin.getName(), failed);
            disablePlugin(plugin);
        }
    }

    /** Calls onDisable once, then cancels the plugin's tasks and drops its listeners. */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable failed) {
            plugin.getLogger().log(Level.SEVERE, "Error while disabling " + plugin.getName(), failed);
        }
        ((Ticks) server.getScheduler()).cancel(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }
}
