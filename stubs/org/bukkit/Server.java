// Stand-in for the Bukkit API's org.bukkit.Server: a plain class holding the stand-in server's
// state - worlds, online players, entities, commands, permission defaults, plugins and the clock.
package org.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import standin.Ticks;

public class Server {

    private final Consumer<String> out;
    private final Thread mainThread = Thread.currentThread();
    private final Ticks ticks = new Ticks();
    private final PluginManager pluginManager = new PluginManager(this);
    private final List<World> worlds = List.of(new World(this, "world", World.Environment.NORMAL),
            new World(this, "world_nether", World.Environment.NETHER));
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, Entity> entities = new ConcurrentHashMap<>();
    private final AtomicInteger entityNumbers = new AtomicInteger();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override public void sendMessage(String message) { print("[to console] " + message); }
        // Grants everything; Bukkit's console is an op, so it lacks permissions whose default is
        // false.
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public String getName() { return "CONSOLE"; }
    };

    /** The thread that creates the server is its main thread; {@code out} prints a line. */
    public Server(Consumer<String> out) {
        this.out = out;
    }

    public PluginManager getPluginManager() { return pluginManager; }

    /** By label, alias or {@code plugin:label}. */
    public PluginCommand getPluginCommand(String label) { return commands.get(label.toLowerCase(Locale.ROOT)); }

    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players); }

    public Player getPlayerExact(String name) {
        return players.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public BukkitScheduler getScheduler() { return ticks; }

    public GlobalRegionScheduler getGlobalRegionScheduler() { return ticks; }

    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    public Entity getEntity(UUID id) { return entities.get(id); }

    public List<World> getWorlds() { return worlds; }

    public World getWorld(String name) {
        // Case-sensitive here; CraftBukkit finds worlds by name ignoring case.
        return worlds.stream().filter(world -> world.getName().equals(name)).findFirst().orElse(null);
    }

    public ConsoleCommandSender getConsoleSender() { return console; }

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("bad inventory size " + size);
        return new Inventory(holder, size, title);
    }

    /** A plugin command by label, alias or fallback, or {@code say}; false for anything else. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        // Runs on any thread here; Spigot's dispatchCommand throws when called off the main
        // thread.
        String[] words = commandLine.split(" ");
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (label.equals("say")) {
            // Always signed [Server]; the vanilla say command puts the sender's name there, so a
            // player's message shows them.
            String text = "[Server] " + String.join(" ", args);
            players.forEach(player -> player.sendMessage(text));
            console.sendMessage(text);
            return true;
        }
        PluginCommand command = commands.get(label);
        if (command == null) return false;
        command.execute(sender, label, args);
        return true;
    }

    // --- the stand-in's own plumbing, for the other stand-in classes and standin.StandInServer ---

    /** Prints one line to the server's output (thread-safe). */
    public void print(String line) { out.accept(line); }

    public int nextEntityNumber() { return entityNumbers.incrementAndGet(); }

    /** Adds an entity to its world and prints the spawn line, with {@code suffix} appended. */
    public void addEntity(Entity entity, String suffix) {
        entities.put(entity.getUniqueId(), entity);
        print("[spawn #" + entity.getEntityId() + "] " + entity.getType() + " in " + entity.getWorld().getName()
                + " at " + position(entity.getLocation()) + suffix);
    }

    public void removeEntity(Entity entity) {
        if (entities.remove(entity.getUniqueId(), entity) && entity.getType() != EntityType.PLAYER) {
            print("[remove #" + entity.getEntityId() + "] " + entity.getType());
        }
    }

    /** Every entity in the worlds, players included, by number. */
    public List<Entity> entities() {
        List<Entity> all = new ArrayList<>(entities.values());
        all.sort(Comparator.comparingInt(Entity::getEntityId));
        return all;
    }

    public void addPlayer(Player player) {
        entities.put(player.getUniqueId(), player);
        players.add(player);
    }

    public void removePlayer(Player player) {
        players.remove(player);
        player.remove();
    }

    /** Registers a command under its name and aliases, and each as {@code plugin:label}. */
    public void addCommand(PluginCommand command, List<String> aliases) {
        String prefix = command.getPlugin().getName().toLowerCase(Locale.ROOT) + ":";
        List<String> labels = new ArrayList<>(aliases);
        labels.add(0, command.getName());
        for (String label : labels) {
            String lower = label.toLowerCase(Locale.ROOT);
            commands.putIfAbsent(lower, command); // the first plugin keeps a bare label
            commands.put(prefix + lower, command);
        }
    }

    /** {@code def} is a plugin.yml permission default: true, false, op or not op. */
    public void addPermission(String permission, String def) {
        permissionDefaults.put(permission.toLowerCase(Locale.ROOT), def.toLowerCase(Locale.ROOT).replace(" ", ""));
    }

    /** Whether a player (op or not) has a permission; an undeclared one is granted to ops only. */
    public boolean grants(String permission, boolean op) {
        return switch (permissionDefaults.getOrDefault(permission.toLowerCase(Locale.ROOT), "op")) {
            case "true" -> true;
            case "false" -> false;
            // Only these spellings mean not-op here; Bukkit also reads !operator, notoperator,
            // !admin and notadmin, and drops every character but letters and !, so not_op works
            // there but falls to op here.
            case "notop", "!op" -> !op;
            default -> op;
        };
    }

    /** A position as printed: {@code 2.5 65.0 0.5}. */
    public static String position(Location at) {
        return String.format(Locale.ROOT, "%.1f %.1f %.1f", at.getX(), at.getY(), at.getZ());
    }
}
