// The stand-in server: loads the plugin named by plugin.yml on the classpath into an
// org.bukkit.Server and runs typed commands against it, printing what happens (the commands are
// listed in README.md).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ThreadLocalRandom;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.PlaceholderAPIPlugin;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Bat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class StandInServer {

    private static final Map<String, String> USAGE = Map.ofEntries(
            Map.entry("join", "join <name> [op]"), Map.entry("quit", "quit <name>"),
            Map.entry("as", "as <name> <command line>"), Map.entry("tab", "tab <name|console> <command line>"),
            Map.entry("menu", "menu <name>"), Map.entry("click", "click <name> <slot> [left|right|shift]"),
            Map.entry("spawn", "spawn <type> [reason] [world]"), Map.entry("kill", "kill <number> [name]"),
            Map.entry("time", "time <world> <ticks>"), Map.entry("storm", "storm <world> on|off"),
            Map.entry("tp", "tp <name|number> <x> <y> <z>"), Map.entry("tick", "tick <n>"),
            Map.entry("papi", "papi <name> <text>"));

    /** A typed command of the wrong form: prints its message, or the command's usage when null. */
    private static final class Usage extends RuntimeException {
        Usage(String message) {
            super(message);
        }
    }

    private final File folder;
    private final List<String> lines = new ArrayList<>();
    private final Server server;
    private JavaPlugin plugin;

    /** The server folder; the thread that creates the server is its main thread. */
    public StandInServer(File folder) {
        this.folder = folder;
        this.server = new Server(this::print);
        Bukkit.setServer(server);
        PlaceholderAPIPlugin papi = new PlaceholderAPIPlugin();
        papi.init(server, new PluginDescriptionFile("PlaceholderAPI", "2.11.6", PlaceholderAPIPlugin.class.getName()),
                new File(folder, "plugins/PlaceholderAPI"));
        server.getPluginManager().addPlugin(papi);
        server.getPluginManager().enablePlugin(papi);
    }

    private void print(String line) {
        synchronized (lines) {
            lines.add(line);
            System.out.println(line);
        }
    }

    /** Reads plugin.yml, creates the main class and registers its commands; does not enable it. */
    public JavaPlugin load() {
        Map<?, ?> yml;
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("no plugin.yml on the classpath");
            Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
            yml = map(yaml.load(new InputStreamReader(in, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(String.valueOf(yml.get("name")),
                String.valueOf(yml.get("version")), String.valueOf(yml.get("main")));
        try {
            plugin = (JavaPlugin) Class.forName(description.getMain(), true, StandInServer.class.getClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + description.getMain(), e);
        }
        plugin.init(server, description, new File(folder, "plugins/" + description.getName()));
        server.getPluginManager().addPlugin(plugin);
        for (Map.Entry<?, ?> command : map(yml.get("commands")).entrySet()) {
            Object aliases = map(command.getValue()).get("aliases"); // a list or one name
            List<?> names = aliases instanceof List<?> list ? list : aliases == null ? List.of() : List.of(aliases);
            server.addCommand(new PluginCommand(String.valueOf(command.getKey()), plugin),
                    names.stream().map(String::valueOf).toList());
        }
        for (Map.Entry<?, ?> permission : map(yml.get("permissions")).entrySet()) {
            Object def = map(permission.getValue()).get("default");
            server.addPermission(String.valueOf(permission.getKey()), def == null ? "op" : String.valueOf(def));
        }
        return plugin;
    }

    private static Map<?, ?> map(Object value) {
        return value instanceof Map<?, ?> map ? map : Map.of();
    }

    public void enable() {
        if (plugin == null) throw new IllegalStateException("no plugin loaded");
        server.getPluginManager().enablePlugin(plugin);
    }

    public JavaPlugin start() {
        load();
        enable();
        return plugin;
    }

    /** Disables the plugin: onDisable once, then its tasks and listeners go. */
    public void stop() {
        if (plugin != null) server.getPluginManager().disablePlugin(plugin);
    }

    public List<String> lines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    /** Runs one typed command on the calling thread and returns the lines printed meanwhile. */
    public List<String> run(String line) {
        int from;
        synchronized (lines) {
            from = lines.size();
        }
        String[] w = line.trim().split("\\s+");
        try {
            if (!line.isBlank()) execute(w, line);
        } catch (Usage usage) {
            print("[usage] " + (usage.getMessage() != null ? usage.getMessage() : USAGE.get(w[0])));
        } catch (RuntimeException failed) {
            print("[error] " + failed);
        }
        synchronized (lines) {
            return new ArrayList<>(lines.subList(from, lines.size()));
        }
    }

    private void execute(String[] w, String line) {
        switch (w[0]) {
            case "join" -> {
                if (w.length < 2 || w.length > 3 || w.length == 3 && !w[2].equals("op")) throw new Usage(null);
                if (server.getPlayerExact(w[1]) != null) throw new Usage(w[1] + " is already online");
                Player player = new Player(w[1], w.length == 3, spawnPoint(server.getWorld("world")));
                server.addPlayer(player);
                print("[join " + player.getName() + "]");
                // Only PlayerJoinEvent is called here, whereas a Bukkit server calls the login
                // events, AsyncPlayerPreLoginEvent and PlayerLoginEvent, before it.
                call(new PlayerJoinEvent(player));
            }
            case "quit" -> {
                Player player = online(need(w, 2, 2)[1]);
                print("[quit " + player.getName() + "]");
                call(new PlayerQuitEvent(player));
                server.removePlayer(player);
            }
            case "as" -> {
                Player player = online(need(w, 3, 99)[1]);
                if (!server.dispatchCommand(player, command(after(line, 2)))) player.sendMessage("Unknown command.");
            }
            case "tab" -> tab(need(w, 3, 99)[1], command(after(line, 2)));
            case "menu" -> menu(online(need(w, 2, 2)[1]));
            case "click" -> click(need(w, 3, 4));
            case "spawn" -> spawn(need(w, 2, 4));
            case "kill" -> kill(need(w, 2, 3));
            case "mobs" -> {
                for (Entity entity : server.entities()) {
                    if (entity instanceof Player) continue;
                    print("#" + entity.getEntityId() + " " + entity.getType() + " " + entity.getWorld().getName() + " "
                            + Server.position(entity.getLocation()) + " helmet=" + helmet(entity)
                            + " fire=" + entity.getFireTicks());
                }
            }
            case "load" -> {
                for (World world : server.getWorlds()) {
                    List<Entity> found = new ArrayList<>(server.entities());
                    found.removeIf(entity -> entity instanceof Player || entity.getWorld() != world);
                    call(new EntitiesLoadEvent(found));
                }
            }
            case "time" -> world(need(w, 3, 3)[1]).setTime(count(w[2]));
            case "storm" -> {
                if (!need(w, 3, 3)[2].equals("on") && !w[2].equals("off")) throw new Usage(null);
                world(w[1]).setStorm(w[2].equals("on"));
            }
            case "tp" -> {
                Entity target = need(w, 5, 5)[1].matches("\\d+") ? entity(w[1]) : online(w[1]);
                target.teleport(new Location(target.getWorld(), number(w[2]), number(w[3]), number(w[4])));
            }
            case "tick" -> {
                long ticks = count(need(w, 2, 2)[1]);
                for (long i = 0; i < ticks; i++) tick();
            }
            case "papi" -> print("[papi] " + PlaceholderAPI.setPlaceholders(online(need(w, 3, 99)[1]), after(line, 2)));
            case "stop" -> stop();
            default -> {
                if (!server.dispatchCommand(server.getConsoleSender(), command(line.trim()))) {
                    server.getConsoleSender().sendMessage("Unknown command.");
                }
            }
        }
    }

    private void tab(String who, String commandLine) {
        CommandSender sender = who.equals("console") ? server.getConsoleSender() : online(who);
        String[] words = commandLine.split(" ", -1); // a trailing space leaves an empty last word
        PluginCommand command = server.getPluginCommand(words[0]);
        List<String> options = command == null || words.length < 2 ? List.of() : command.tabComplete(sender,
                words[0].toLowerCase(Locale.ROOT), Arrays.copyOfRange(words, 1, words.length));
        print(options.isEmpty() ? "[tab]" : "[tab] " + String.join(", ", options));
    }

    private void menu(Player player) {
        InventoryView view = player.getOpenInventory();
        Inventory top = view.getTopInventory();
        if (top.getHolder() == player) { // the player's own crafting grid: no menu
            print("[menu " + player.getName() + "] none");
            return;
        }
        print("[menu " + player.getName() + "] " + view.getTitle() + " (" + top.getSize() + " slots)");
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item == null) continue;
            StringBuilder text = new StringBuilder("  " + slot + ": " + item.getType() + " x" + item.getAmount());
            ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
            if (meta != null) {
                if (meta.hasDisplayName()) text.append(" name=").append(meta.getDisplayName());
                if (meta.getLore() != null && !meta.getLore().isEmpty()) text.append(" lore=").append(meta.getLore());
                if (!meta.getEnchants().isEmpty()) text.append(" enchants=").append(meta.getEnchants());
                if (!meta.getItemFlags().isEmpty()) text.append(" flags=").append(new TreeSet<>(meta.getItemFlags()));
            }
            print(text.toString());
        }
    }

    private void click(String[] w) {
        Player player = online(w[1]);
        int slot = (int) count(w[2]);
        ClickType type = switch (w.length == 4 ? w[3] : "left") {
            case "left" -> ClickType.LEFT;
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            default -> throw new Usage(null);
        };
        InventoryView view = player.getOpenInventory();
        int slots = view.getTopInventory().getSize() + view.getBottomInventory().getSize();
        if (slot >= slots) throw new Usage("the open view has slots 0 to " + (slots - 1));
        InventoryClickEvent event = new InventoryClickEvent(view, player, slot, type);
        call(event);
        Inventory clicked = event.getClickedInventory();
        ItemStack item = clicked.getItem(event.getSlot());
        if (!event.isCancelled() && item != null) { // a menu that forgot to cancel loses the item
            clicked.setItem(event.getSlot(), null);
            print("[take " + player.getName() + "] " + slot + " " + item.getType());
        }
    }

    private void spawn(String[] w) {
        EntityType type = constant(EntityType.class, w[1]);
        if (type == EntityType.PLAYER || type == EntityType.ITEM) throw new Usage("spawn takes a mob type");
        CreatureSpawnEvent.SpawnReason reason = w.length > 2
                ? constant(CreatureSpawnEvent.SpawnReason.class, w[2]) : CreatureSpawnEvent.SpawnReason.NATURAL;
        Location at = spawnPoint(world(w.length > 3 ? w[3] : "world"));
        LivingEntity mob = type == EntityType.BAT ? new Bat(at) : new LivingEntity(type, at);
        mob.teleport(at.add(mob.getEntityId(), 0, 0));
        CreatureSpawnEvent event = new CreatureSpawnEvent(mob, reason);
        call(event);
        if (event.isCancelled()) {
            print("[spawn #" + mob.getEntityId() + "] " + type + " in " + at.getWorld().getName() + " at "
                    + Server.position(at) + " cancelled");
        } else {
            server.addEntity(mob, " helmet=" + helmet(mob));
        }
    }

    private void kill(String[] w) {
        if (!(entity(w[1]) instanceof LivingEntity mob) || mob instanceof Player) {
            throw new Usage("#" + w[1] + " is no mob");
        }
        mob.setKiller(w.length == 3 ? online(w[2]) : null);
        print("[death #" + mob.getEntityId() + "] " + mob.getType());
        List<ItemStack> drops = new ArrayList<>();
        ItemStack helmet = mob.getEquipment().getHelmet();
        float chance = mob.getEquipment().getHelmetDropChance();
        if (!helmet.getType().isAir() && ThreadLocalRandom.current().nextFloat() < chance) {
            drops.add(helmet);
        }
        call(new EntityDeathEvent(mob, drops));
        mob.remove();
        boolean fell = false;
        for (ItemStack drop : drops) {
            ItemSpawnEvent event = new ItemSpawnEvent(new Item(mob.getLocation(), drop));
            call(event);
            if (!event.isCancelled()) {
                print("[drop] " + drop.getType() + " x" + drop.getAmount());
                fell = true;
            }
        }
        if (!fell) print("[drop] nothing");
    }

    /** One tick: world time +1, fire -1, then the tasks that are due. */
    private void tick() {
        for (World world : server.getWorlds()) world.setTime(world.getTime() + 1);
        for (Entity entity : server.entities()) {
            if (entity.getFireTicks() > 0) entity.setFireTicks(entity.getFireTicks() - 1);
        }
        ((Ticks) server.getScheduler()).tick();
    }

    private void call(Event event) {
        server.getPluginManager().callEvent(event);
    }

    private static Location spawnPoint(World world) {
        return new Location(world, 0.5, 65, 0.5);
    }

    private static String helmet(Entity entity) {
        ItemStack helmet = entity instanceof LivingEntity living ? living.getEquipment().getHelmet() : null;
        return helmet == null || helmet.getType().isAir() ? "none" : helmet.getType().name();
    }

    private static String[] need(String[] w, int min, int max) {
        if (w.length < min || w.length > max) throw new Usage(null);
        return w;
    }

    private static String command(String line) {
        return line.startsWith("/") ? line.substring(1) : line;
    }

    /** The rest of the line after {@code words} words and one space, trailing spaces kept. */
    private static String after(String line, int words) {
        int i = 0;
        for (int n = 0; n < words; n++) {
            while (i < line.length() && Character.isWhitespace(line.charAt(i))) i++;
            while (i < line.length() && !Character.isWhitespace(line.charAt(i))) i++;
        }
        return i < line.length() ? line.substring(i + 1) : "";
    }

    private Player online(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) throw new Usage(name + " is not online");
        return player;
    }

    private World world(String name) {
        World world = server.getWorld(name);
        if (world == null) throw new Usage("no world " + name + " (world, world_nether)");
        return world;
    }

    private Entity entity(String number) {
        long wanted = count(number);
        return server.entities().stream().filter(entity -> entity.getEntityId() == wanted).findFirst()
                .orElseThrow(() -> new Usage("no entity #" + number));
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new Usage(null);
        }
    }

    /** A whole number, 0 or more. */
    private static long count(String text) {
        if (!text.matches("\\d{1,18}")) throw new Usage(null);
        return Long.parseLong(text);
    }

    private static <E extends Enum<E>> E constant(Class<E> type, String name) {
        try {
            return Enum.valueOf(type, name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new Usage(type.getSimpleName() + " has no " + name);
        }
    }

    /** Folder = args[0] or "server"; typed commands come from standard input until stop or its end. */
    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "server"));
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            server.run(line);
        }
        server.stop();
    }
}
