/*
 * Switches configured seasons on and off by calendar date or by a manual override, and reacts when
 * the set of running seasons changes. start builds the keys and services, applySettings fills the
 * volatile snapshot fields, and recheck compares today's running seasons with the set stored in
 * ServerState, announcing ends before starts and restarting the ambient effects. The command,
 * menu, placeholder and join paths read those fields without locking; a reload replaces each field
 * whole rather than editing it. recheck is synchronized and runs at startup, on the repeating
 * calendar task, after a force and after a reload. seasonValues builds the one map of message
 * values that lists, greetings, placeholders and menu cards all render from.
 */
package net.beltaza.seasons;

import java.io.File;
import java.time.Clock;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;

import net.beltaza.seasons.lib.config.ConfigFile;
import net.beltaza.seasons.lib.gui.Menu;
import net.beltaza.seasons.lib.gui.MenuListener;
import net.beltaza.seasons.lib.gui.Menus;
import net.beltaza.seasons.lib.platform.Scheduler;
import net.beltaza.seasons.lib.sound.Sounds;
import net.beltaza.seasons.lib.storage.StorageFactory;
import net.beltaza.seasons.lib.text.Placeholders;
import net.beltaza.seasons.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * SKSeasons - seasons for your server.
 *
 * <p>Seasons are defined in {@code seasons.yml}. Each one is switched on and off by a
 * calendar, or by hand with {@code /seasons start|stop|auto}. This class loads the settings,
 * runs the calendar check that starts and ends the seasons, and handles the command, the join
 * greeting and the {@code %skseasons_...%} placeholder values.
 */
public final class SeasonsPlugin extends SeasonsBase implements CommandExecutor, TabCompleter, Listener {

    /**
     * Permission nodes: USE gates the menu and the list, TOGGLE gates the personal effect switch,
     * and ADMIN gates start, stop, auto, reload and their tab completion.
     */
    static final String USE = "skseasons.use";
    static final String TOGGLE = "skseasons.toggle";
    static final String ADMIN = "skseasons.admin";

    // -----------------------------------------------------------------------
    // Keys (PDC markers)
    // -----------------------------------------------------------------------

    /** Marks decoration items. */
    private NamespacedKey decorKey;
    /** Key for a season id. */
    private NamespacedKey seasonKey;
    /** Key for bats. */
    private NamespacedKey batKey;

    // -----------------------------------------------------------------------
    // Services
    // -----------------------------------------------------------------------

    private ServerState state;
    /**
     * Each service is created once in start; stop checks every one for null, so a start that
     * failed partway can still shut down.
     */
    private PlayerPrefs prefs;
    private MobHeads heads;
    private Bats bats;
    private Ambient ambient;

    /** The recurring calendar check. */
    private Scheduler.Task calendarTask;

    // -----------------------------------------------------------------------
    // Configuration snapshot (rebuilt on load/reload, read from server threads)
    // -----------------------------------------------------------------------

    /** The active seasons by id; swapped wholesale on reload, so readers never see a half-built map. */
    private volatile Map<String, Season> seasons = Map.of();
    /** The seasons running right now; written only under the recheck lock. */
    private volatile List<Season> running = List.of();
    /**
     * Read by today(); it comes from calendar.timezone and falls back to the machine's zone.
     */
    private volatile ZoneId zone = ZoneId.systemDefault();
    /**
     * Formats the start and end values of a season's current or next span.
     */
    private volatile DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("MMM d", Locale.ENGLISH);
    /**
     * Period of the calendar check in ticks; 1200 is 60 seconds at 20 ticks a second, the
     * check-seconds default. A new value takes effect only when startTimers runs again.
     */
    private volatile long checkTicks = 1200L;
    /**
     * burnTicks and maxTracked are only passed to heads.start.
     */
    private volatile long burnTicks = 40L;
    private volatile int maxTracked = 5000;
    /**
     * joinMessage and joinDelayTicks control the delayed greeting in onJoin.
     */
    private volatile boolean joinMessage = true;
    private volatile long joinDelayTicks = 60L;
    /**
     * Used whenever a player has no stored effect preference.
     */
    private volatile boolean effectsDefault = true;

    /**
     * Replaced on every applySettings; sound() reads sounds into a local before use, because it
     * may still be null.
     */
    private volatile MenuFile menuFile;
    private volatile Sounds sounds;

    // -----------------------------------------------------------------------
    // Lifecycle
    // -----------------------------------------------------------------------

    @Override
    protected void start() {
        // The keys are made before applySettings, which passes decorKey to SeasonsFile.read.
        decorKey = new NamespacedKey(this, "decor");
        seasonKey = new NamespacedKey(this, "season");
        batKey = new NamespacedKey(this, "bat");

        // The preference store is built from the storage section of the main config.
        prefs = new PlayerPrefs(this, StorageFactory.baue(
                this, config().yaml().getConfigurationSection("storage")));
        state = new ServerState(this, new File(getDataFolder(), "data/server-state.yml"));
        // State must be loaded before applySettings and recheck, which call keepOnly, forced and
        // lastRunning on it.
        state.load();

        bats = new Bats(this);
        heads = new MobHeads(this);
        ambient = new Ambient(this);

        // Runs before startTimers, which reads checkTicks, burnTicks and maxTracked from the
        // fields set here.
        applySettings();

        var pm = getServer().getPluginManager();
        pm.registerEvents(new MenuListener(this), this);
        // Registers this class for its own join and quit handlers.
        pm.registerEvents(this, this);
        pm.registerEvents(heads, this);

        PluginCommand command = getCommand("seasons");
        if (command == null) {
            getLogger().warning("Command /seasons is missing from plugin.yml.");
        } else {
            command.setExecutor(this);
            command.setTabCompleter(this);
            // Another plugin may have registered /seasons first - say which one owns the
            // bare label and point at the names that always reach this plugin.
            PluginCommand owner = getServer().getPluginCommand("seasons");
            // Warns only when the server resolves the bare label to a command that owns() rejects.
            if (owner != null && !owns(owner)) {
                getLogger().warning("/seasons belongs to " + owner.getPlugin().getName()
                        + " on this server - it registered the same command and loaded first. "
                        + "Use /skseasons or /skseasons:seasons, which always reach this plugin.");
            }
        }

        // The expansion is offered only when PlaceholderAPI is installed; register reports whether
        // it was accepted.
        if (pm.getPlugin("PlaceholderAPI") != null) {
            if (SeasonsPlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %skseasons_...% is available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        }

        // Players can be online across a reload - register them.
        for (Player p : List.copyOf(Bukkit.getOnlinePlayers())) {
            // Players already online when the plugin starts are registered with the store, as a
            // join would do; the list is copied before the loop.
            prefs.joined(p.getUniqueId());
        }

        // Forced, so the ambient effects start even when the running set matches the stored one
        // and nothing counts as changed.
        recheck(true);

        // The timer starts after the first check, so the next periodic check comes checkTicks
        // later.
        startTimers();

        getLogger().info("SKSeasons ready - " + seasons.size() + " season(s), running now: "
                + (running.isEmpty() ? "none" : String.join(", ", ids(running)))
                + (Scheduler.folia() ? ", on Folia." : "."));
    }

    @Override
    protected void stop() {
        // The calendar task is cancelled first so no recheck starts while services are shutting
        // down; the stores (prefs, state) are shut down last.
        if (calendarTask != null) calendarTask.cancel();
        if (ambient != null) ambient.stop();
        if (heads != null) heads.stop();
        // Close this plugin's open menus.
        Menus.closeAll(this, holder -> holder instanceof Menu menu && menu.isOwnedBy(this));
        if (bats != null) bats.shutdown();
        if (prefs != null) prefs.shutdown();
        if (state != null) state.shutdown();
    }

    /** Starts the repeating calendar check and the mob head timers. */
    private void startTimers() {
        // Cancelling the old task first keeps a reload from leaving two calendar timers running.
        if (calendarTask != null) calendarTask.cancel();
        // The first run waits one full period, since startup and reload have already called
        // recheck themselves.
        calendarTask = Scheduler.timer(this, () -> recheck(false), checkTicks, checkTicks);
        heads.start(burnTicks, maxTracked);
    }

    /** Reads the config, {@code seasons.yml} and {@code menu-seasons.yml}. Reload-safe. */
    private void applySettings() {
        var cfg = config().yaml();

        // The new Sounds is published to the field and handed to MenuListener in one step, so the
        // menus and the messages play the same set.
        Sounds newSounds = new Sounds(cfg.getConfigurationSection("sounds"));
        sounds = newSounds;
        MenuListener.useSounds(this, newSounds);

        zone = readZone(cfg.getString("calendar.timezone", ""));
        // Seconds become ticks with a floor of one second: 60 gives 1200, while 0 or a negative
        // value gives 20.
        checkTicks = Math.max(1, cfg.getInt("calendar.check-seconds", 60)) * 20L;

        // Month and day names follow the plugin language: German for DE, English for anything
        // else.
        Locale locale = "DE".equals(ConfigFile.language(this)) ? Locale.GERMAN : Locale.ENGLISH;
        String pattern = cfg.getString("calendar.date-format", "MMM d");
        try {
            // A missing pattern uses MMM d; a pattern the formatter rejects is logged and replaced
            // by MMM d in the same locale.
            dateFormat = DateTimeFormatter.ofPattern(pattern == null ? "MMM d" : pattern, locale);
        } catch (IllegalArgumentException bad) {
            getLogger().warning("calendar.date-format '" + pattern + "' is not a date pattern - using MMM d.");
            dateFormat = DateTimeFormatter.ofPattern("MMM d", locale);
        }

        joinMessage = cfg.getBoolean("join-message.enabled", true);
        // Three seconds give 60 ticks; zero or a negative value is raised to the one-tick minimum.
        joinDelayTicks = Math.max(1L, cfg.getLong("join-message.delay-seconds", 3L) * 20L);

        effectsDefault = cfg.getBoolean("player-effects-default", true);

        // The burn check runs at most every 10 ticks, however low the configured value.
        burnTicks = Math.max(10, cfg.getInt("performance.burn-check-ticks", 40));
        maxTracked = cfg.getInt("performance.max-tracked-mobs", 5000);

        var seasonsFile = new ConfigFile(this, "seasons.yml").load(true, "seasons");
        // The new map is built completely before it replaces the field, and its id set then goes
        // to ServerState.keepOnly.
        Map<String, Season> freshSeasons = SeasonsFile.read(seasonsFile.yaml(), decorKey, getLogger());
        seasons = freshSeasons;
        state.keepOnly(freshSeasons.keySet());

        // The menu file is rebuilt after the seasons so it receives the new season count.
        menuFile = new MenuFile(this, "menu-seasons.yml", freshSeasons.size());
        // Clearing the flag lets the next failing player effect be logged again after a reload.
        effectErrorLogged.set(false);
    }

    private ZoneId readZone(String raw) {
        // A blank or missing value selects the machine's zone; anything else is trimmed and
        // parsed.
        if (raw == null || raw.isBlank()) return ZoneId.systemDefault();
        try {
            return ZoneId.of(raw.trim());
        } catch (DateTimeException bad) {
            getLogger().warning("calendar.timezone '" + raw + "' is unknown - using the machine's zone ("
                    + ZoneId.systemDefault() + ").");
            return ZoneId.systemDefault();
        }
    }

    /** Today, in the configured zone. */
    LocalDate today() {
        // The instant from the clock is turned into a date in the configured zone, so 23:30 UTC
        // already counts as the next day in a zone two hours ahead.
        return LocalDate.ofInstant(clock.instant(), zone);
    }

    /** The time source and the player list; both can be swapped out. */
    volatile Clock clock = Clock.systemUTC();
    /**
     * clock feeds today() and players feeds eachPlayer; both are volatile, so a replacement is
     * seen by the timer and the server threads.
     */
    volatile Supplier<Collection<? extends Player>> players = Bukkit::getOnlinePlayers;

    /** Whether a season runs on the given day, counting any manual override. */
    private boolean runs(Season season, LocalDate today) {
        // A stored true or false override beats the calendar; null means the season follows its
        // calendar.
        Boolean forced = state.forced(season.id());
        return forced != null ? forced : season.onCalendar(today);
    }

    // -----------------------------------------------------------------------
    // The calendar
    // -----------------------------------------------------------------------

    /**
     * Measures which seasons run today, announces the seasons that started or ended since
     * the last check and remembers the running set. The ambient effects restart when the
     * set changed or when {@code force} is set. {@code synchronized} keeps the periodic
     * check and a {@code /seasons start} from running the transition twice.
     */
    synchronized void recheck(boolean force) {
        // The date is taken once, so every season in this pass is judged against the same day.
        LocalDate today = today();
        // A local copy of the map keeps a reload that lands mid-check from mixing two season sets.
        var snapshot = seasons;

        List<Season> nowRunning = new ArrayList<>();
        for (Season season : snapshot.values()) {
            if (runs(season, today)) nowRunning.add(season);
        }
        // A LinkedHashSet keeps the ids in the same order as nowRunning.
        var runningIds = new LinkedHashSet<>(ids(nowRunning));
        // The running set stored by the last check that saw a change; it is the baseline for
        // starts and ends.
        Set<String> before = state.lastRunning();

        List<Season> started = new ArrayList<>();
        for (Season season : nowRunning) {
            if (!before.contains(season.id())) started.add(season);
        }
        List<String> ended = new ArrayList<>();
        for (String id : before) {
            if (!runningIds.contains(id)) ended.add(id);
        }

        // Published before the announcements, so isRunning inside seasonValues already sees the
        // new set.
        running = List.copyOf(nowRunning);
        boolean changed = !started.isEmpty() || !ended.isEmpty();
        // State is written only when something started or ended.
        if (changed) state.lastRunning(runningIds);

        // Ended seasons are handled before started ones. The season is null when the id was running
        // before but is missing from the current snapshot. It then gets no announcement and no
        // on-end commands, but heads.seasonEnded still runs for it.
        for (String id : ended) seasonEnded(id, snapshot.get(id), today);
        for (Season season : started) seasonStarted(season, today);

        // Ambient effects restart only when forced or when the set changed, so a quiet periodic
        // check leaves them alone.
        if (force || changed) ambient.restart(running);
    }

    private void seasonStarted(Season season, LocalDate today) {
        // Color codes are stripped from the name for the log line.
        getLogger().info("Season started: " + season.id() + " (" + Text.strip(season.name()) + ")");
        if (season.announce()) {
            // The values are computed once and shared by every player's message.
            var values = seasonValues(season, today);
            eachPlayer(p -> {
                message(p, "season-started", values);
                sound(p, "season-start");
            });
        }
        // Commands run whether or not the season announces itself.
        runCommands(season.id(), season.onStart(), "on-start");
    }

    private void seasonEnded(String id, Season season, LocalDate today) {
        getLogger().info("Season ended: " + id);
        if (season != null && season.announce()) {
            var values = seasonValues(season, today);
            eachPlayer(p -> message(p, "season-ended", values));
        }
        if (season != null) runCommands(id, season.onEnd(), "on-end");
        heads.seasonEnded(id, season);
    }

    /**
     * Runs season commands as the console on the global scheduler. {@code %season%} is
     * replaced with the id of the season; leading slashes are dropped.
     */
    private void runCommands(String id, List<String> commands, String which) {
        // An empty list returns early, so nothing is scheduled.
        if (commands.isEmpty()) return;
        List<String> cleaned = new ArrayList<>();
        for (String line : commands) {
            // Each line gets its id filled in, is trimmed and loses one leading slash: " /say
            // %season% begins" for id winter becomes "say winter begins"; lines left empty are
            // dropped.
            String command = line.replace("%season%", id).trim();
            if (command.startsWith("/")) command = command.substring(1);
            if (!command.isEmpty()) cleaned.add(command);
        }
        // The cleaned list is built on the calling thread; dispatch happens later on the global
        // scheduler.
        Scheduler.global(this, () -> {
            for (String command : cleaned) {
                try {
                    // Each command is guarded on its own, so an unknown or throwing command is
                    // logged and the rest still run.
                    if (!Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command)) {
                        getLogger().warning(id + " " + which + ": the server did not know the command /" + command);
                    }
                } catch (RuntimeException bad) {
                    getLogger().log(Level.WARNING, id + " " + which + ": the command /" + command + " failed", bad);
                }
            }
        });
    }

    // -----------------------------------------------------------------------
    // Accessors for the other classes
    // -----------------------------------------------------------------------

    NamespacedKey seasonKey() { return seasonKey; }

    NamespacedKey batKey() { return batKey; }

    Bats bats() { return bats; }

    MenuFile menuFile() { return menuFile; }

    /**
     * Returns a new list, so callers cannot change the map's values through it.
     */
    List<Season> seasonList() { return List.copyOf(seasons.values()); }

    /**
     * Exact, case-sensitive lookup; force lowercases ids before it looks them up.
     */
    Season season(String id) { return seasons.get(id); }

    boolean isRunning(String id) { return runningSeason(id) != null; }

    /**
     * Linear scan of the running snapshot; null when the id is not running.
     */
    Season runningSeason(String id) {
        for (Season r : running) {
            if (r.id().equals(id)) return r;
        }
        return null;
    }

    /** The running season that puts a head on this mob, by spawn reason - or {@code null}. */
    Season headsFor(EntityType type, CreatureSpawnEvent.SpawnReason reason, String world) {
        // When several running seasons accept the mob, the first in running order wins.
        for (Season r : running) {
            if (r.heads().accepts(type, reason, world)) return r;
        }
        return null;
    }

    /** Whether any running season has heads enabled that burn in daylight. */
    boolean anyDaylightBurning() {
        // True only if a running season has heads both enabled and set to burn in daylight.
        for (Season r : running) {
            if (r.heads().enabled() && r.heads().burnInDaylight()) return true;
        }
        return false;
    }

    /**
     * False for seasons that are not running, whatever their head settings.
     */
    boolean burnsInDaylight(String seasonId) {
        Season r = runningSeason(seasonId);
        return r != null && r.heads().burnInDaylight();
    }

    boolean isDecor(ItemStack item) {
        // Items that are null or have no meta are never decoration.
        if (item == null || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        // An item is decoration only if its data holds a BYTE under decorKey.
        return meta != null && meta.getPersistentDataContainer().has(decorKey, PersistentDataType.BYTE);
    }

    boolean effectsOn(Player player) {
        // A stored value wins; with none, the configured default applies.
        Boolean stored = prefs.effects(player.getUniqueId());
        return stored != null ? stored : effectsDefault;
    }

    /** Calls back per player, on that player's own thread - the first failure is logged once and does not stop the rest. */
    void eachPlayer(Consumer<Player> callback) {
        // The player list is copied so the loop is unaffected if players join or leave during it.
        for (Player p : List.copyOf(players.get())) {
            Runnable run = () -> {
                try {
                    callback.accept(p);
                } catch (RuntimeException bad) {
                    // compareAndSet lets only the first failure log, across all players and calls,
                    // until applySettings resets the flag.
                    if (effectErrorLogged.compareAndSet(false, true)) {
                        getLogger().log(Level.WARNING, "A season effect failed for " + p.getName()
                                + " (shown once until the next reload)", bad);
                    }
                }
            };
            // On Folia or off the main thread each callback is queued on the player's own
            // scheduler and runs later; on the main thread of a regular server it runs right away.
            if (Scheduler.folia() || !Bukkit.isPrimaryThread()) {
                try {
                    // If scheduling on the player throws, that player is skipped and the loop goes
                    // on.
                    Scheduler.atEntity(this, p, run);
                } catch (RuntimeException gone) {
                    // The player could not be scheduled on - skip them.
                }
            } else {
                run.run();
            }
        }
    }

    void sound(Player player, String event) {
        // A local copy of the volatile field is checked and used, so it cannot turn null between
        // the two.
        Sounds current = sounds;
        if (current != null) current.play(player, event);
    }

    private final AtomicBoolean effectErrorLogged = new AtomicBoolean();

    private static List<String> ids(List<Season> source) {
        // Keeps the order of the source list.
        List<String> out = new ArrayList<>();
        for (Season s : source) out.add(s.id());
        return out;
    }

    /** The running seasons, joined for a message. */
    private String runningNames() {
        // A local copy makes the empty check and the loop see the same list.
        List<Season> running = this.running;
        if (running.isEmpty()) return text("none", Map.of());
        List<String> names = new ArrayList<>();
        for (Season s : running) names.add(s.name());
        // Names are joined with a color code before each comma, e.g. "Winter&7, Harvest".
        return String.join("&7, ", names);
    }

    /** The values every player message can show: who, which settings, which seasons run. */
    Map<String, String> playerValues(Player player) {
        var values = new HashMap<String, String>();
        values.put("player", player.getName());
        // Shows the player's effective effect setting, stored or default.
        values.put("my_effects", text(effectsOn(player) ? "effects-state-on" : "effects-state-off", Map.of()));
        values.put("running", runningNames());
        // count is the number of configured seasons, not the number running.
        values.put("count", String.valueOf(seasons.size()));
        return values;
    }

    /** The values a message about one season can show - window, dates, status and the day counter. */
    Map<String, String> seasonValues(Season season, LocalDate today) {
        var values = new HashMap<String, String>();
        // active comes from the running snapshot, and forced from the stored override.
        boolean active = isRunning(season.id());
        Boolean forced = state.forced(season.id());
        Window window = season.window();
        // current is the span that holds today; next is the coming one.
        Window.Span current = window == null ? null : window.at(today);
        Window.Span next = window == null ? null : window.next(today);
        // Dates show the current span while inside it, otherwise the next one.
        Window.Span date = current != null ? current : next;

        values.put("name", season.name());
        values.put("season", season.id());
        // from and to are the window's raw bounds, not formatted dates.
        values.put("from", window == null ? "?" : window.from().toString());
        values.put("to", window == null ? "?" : window.to().toString());
        values.put("start", date == null ? "?" : dateFormat.format(date.start()));
        values.put("end", date == null ? "?" : dateFormat.format(date.end()));

        String statusKey;
        String whenKey;
        // Status is chosen in this order: forced on, forced off, running inside a span, enabled
        // and waiting, and otherwise disabled.
        if (Boolean.TRUE.equals(forced)) {
            statusKey = "status-forced-on";
            whenKey = "when-forced-on";
        } else if (Boolean.FALSE.equals(forced)) {
            statusKey = "status-forced-off";
            whenKey = "when-forced-off";
        } else if (active && current != null) {
            statusKey = "status-running";
            long left = ChronoUnit.DAYS.between(today, current.end());
            values.put("days", String.valueOf(left));
            whenKey = left == 0 ? "when-ends-today" : "when-ends";
        } else if (season.enabled() && window != null) {
            statusKey = "status-waiting";
            // Days until the next span starts, e.g. 5 when it begins five days from today.
            values.put("days", String.valueOf(ChronoUnit.DAYS.between(today, next.start())));
            whenKey = "when-starts";
        } else {
            statusKey = "status-disabled";
            whenKey = "when-disabled";
        }
        // status is rendered with the values gathered so far, including days; when is rendered
        // afterwards, so it can also show status.
        values.put("status", text(statusKey, values));
        values.put("when", text(whenKey, values));
        return values;
    }

    // -----------------------------------------------------------------------
    // Presentation primitives (the menu builds on these)
    // -----------------------------------------------------------------------

    /** The season's card: its icon, its name, its dates and what it turns on. */
    ItemStack seasonIcon(MenuFile file, Season season, LocalDate today, boolean showHints) {
        ItemStack item = new ItemStack(season.icon());
        ItemMeta meta = item.getItemMeta();
        // Without meta the plain icon is returned unchanged.
        if (meta == null) return item;

        var values = seasonValues(season, today);
        // The name template is filled with the season values, run through Placeholders.imMenue and
        // formatted as item text.
        meta.setDisplayName(Text.item(Placeholders.imMenue(Text.apply(file.seasonName(), values))));

        List<String> lore = new ArrayList<>();
        for (String line : file.seasonLore()) {
            // A line holding only %effects% expands into the season's effect lines; every other
            // line is filled with the values.
            if (line.trim().equals("%effects%")) {
                lore.addAll(file.effectLines(season));
            } else {
                lore.add(Text.apply(line, values));
            }
        }
        // The admin lines are only shown when asked for.
        if (showHints) {
            for (String hint : file.adminLore()) lore.add(Text.apply(hint, values));
        }
        if (!lore.isEmpty()) meta.setLore(Text.lore(Placeholders.imMenue(lore)));
        // The enchantment only adds a glow while the season runs; HIDE_ENCHANTS below keeps it out
        // of the tooltip.
        if (file.glowWhenRunning() && isRunning(season.id())) {
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        }
        meta.addItemFlags(
                ItemFlag.HIDE_ATTRIBUTES,
                ItemFlag.HIDE_ENCHANTS,
                ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        item.setItemMeta(meta);
        // Menu.displayOnly wraps the finished item before it is returned.
        return Menu.displayOnly(item);
    }

    // -----------------------------------------------------------------------
    // PlaceholderAPI
    // -----------------------------------------------------------------------

    /** The names behind {@code %skseasons_...%}; {@code null} for unknown ones, shown as-is. */
    String placeholder(OfflinePlayer offline, String identifier) {
        // Identifiers are lowercased, so %skseasons_CURRENT% works as current.
        String what = identifier.toLowerCase(Locale.ROOT);
        // A local copy so the empty check and get(0) read the same list.
        var running = this.running;

        switch (what) {
            // current and current_id show only the first running season.
            case "current" -> { return Text.chat(running.isEmpty() ? text("none", Map.of()) : running.get(0).name()); }
            case "current_id" -> { return running.isEmpty() ? "" : running.get(0).id(); }
            case "active" -> { return Text.chat(runningNames()); }
            case "active_ids" -> { return String.join(",", ids(running)); }
            case "effects" -> {
                // Without a player the effects value is empty; otherwise it is the stored setting
                // or the default.
                if (offline == null) return "";
                Boolean stored = prefs.effects(offline.getUniqueId());
                return Text.chat(text((stored != null ? stored : effectsDefault) ? "effects-state-on" : "effects-state-off", Map.of()));
            }
            default -> { /* maybe %skseasons_<id>_<suffix>% */ }
        }

        // The first suffix whose remaining prefix is a known season id wins: "winter_days_left"
        // resolves to season winter with _days_left.
        for (String suffix : SUFFIXES) {
            // The length check skips a bare suffix such as "_name", which would leave an empty id.
            if (what.endsWith(suffix) && what.length() != suffix.length()) {
                Season season = seasons.get(what.substring(0, what.length() - suffix.length()));
                if (season == null) continue; // no season with that id - try the next suffix
                return seasonPlaceholder(season, suffix);
            }
        }
        // null tells the caller the identifier is unknown.
        return null;
    }

    /**
     * Checked in this order by placeholder.
     */
    private static final List<String> SUFFIXES =
            List.of("_days_left", "_starts_in", "_status", "_active", "_start", "_name", "_end");

    private String seasonPlaceholder(Season season, String suffix) {
        LocalDate today = today();
        boolean active = isRunning(season.id());
        Boolean forced = state.forced(season.id());
        Window window = season.window();

        return switch (suffix) {
            // "true" or "false" from the running snapshot.
            case "_active" -> String.valueOf(active);
            case "_name" -> Text.chat(season.name());
            case "_days_left" -> {
                // Days until the current span ends.
                Window.Span span = active && forced == null && window != null ? window.at(today) : null;
                yield span == null ? "" : String.valueOf(ChronoUnit.DAYS.between(today, span.end()));
            }
            case "_starts_in" -> {
                // A running season gives 0; a forced, disabled or window-less one gives an empty
                // string.
                if (active) yield "0";
                if (forced != null || !season.enabled() || window == null) yield "";
                yield String.valueOf(ChronoUnit.DAYS.between(today, window.next(today).start()));
            }
            // These three reuse seasonValues, so they match the menu and chat texts.
            case "_status" -> Text.chat(seasonValues(season, today).get("status"));
            case "_start" -> seasonValues(season, today).get("start");
            case "_end" -> seasonValues(season, today).get("end");
            default -> null;
        };
    }

    // -----------------------------------------------------------------------
    // Actions (shared by the command and the menu)
    // -----------------------------------------------------------------------

    /** {@code /seasons toggle}: flips the player's own effect setting. */
    void toggle(Player player) {
        // Without TOGGLE the player gets a message and the deny sound, and nothing is stored.
        if (!player.hasPermission(TOGGLE)) {
            message(player, "no-permission");
            sound(player, "deny");
            return;
        }
        // The effective value is flipped, so a player still on the default stores the opposite of
        // the default.
        boolean nowOn = !effectsOn(player);
        prefs.set(player.getUniqueId(), player.getName(), nowOn);
        message(player, nowOn ? "effects-on" : "effects-off");
        sound(player, "toggle");
    }

    /**
     * {@code /seasons start|stop|auto}: pins a season to a mode independent of the date, then
     * runs the calendar check so starts and ends fire at once.
     * {@code mode} is {@code true} (start), {@code false} (stop) or {@code null} (auto).
     */
    void force(CommandSender who, String id, Boolean mode) {
        // Ids are lowercased before lookup, so "Winter" finds winter.
        Season season = seasons.get(id.toLowerCase(Locale.ROOT));
        if (season == null) {
            // The unknown-season message lists every configured id; only players hear the deny
            // sound.
            message(who, "unknown-season", Map.of("season", id, "seasons", String.join(", ", seasons.keySet())));
            if (who instanceof Player p) sound(p, "deny");
            return;
        }
        // The mode goes to the state unchanged; null selects auto.
        state.force(season.id(), mode);
        // Run at once so starts and ends fire now; ambient effects restart only if the running set
        // changed.
        recheck(false);
        String key = mode == null ? "forced-auto" : mode ? "forced-on" : "forced-off";
        // Values are built after the recheck, so the reply shows the new status.
        message(who, key, seasonValues(season, today()));
    }

    // -----------------------------------------------------------------------
    // Listener
    // -----------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Every join is recorded with the store, even when no greeting follows.
        prefs.joined(player.getUniqueId());

        // No greeting when it is disabled or nothing runs at join time; greet reads running again
        // later.
        if (!joinMessage || running.isEmpty()) return;
        // A moment later, on this player's own thread; greet() skips players who left meanwhile.
        Scheduler.later(this, () -> {
            try {
                // The delayed task hops to the player's own scheduler; if that throws, the
                // greeting is dropped.
                Scheduler.atEntity(this, player, () -> greet(player));
            } catch (RuntimeException gone) {
            }
        }, joinDelayTicks);
    }

    private void greet(Player player) {
        if (!player.isOnline()) return;
        LocalDate today = today();
        // Uses the running set at greeting time, so seasons that started or ended during the delay
        // are reflected.
        for (Season season : running) {
            if (season.announce()) message(player, "join-running", seasonValues(season, today));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Marks the player as gone in the preference store.
        prefs.quit(event.getPlayer().getUniqueId());
    }

    // -----------------------------------------------------------------------
    // Command
    // -----------------------------------------------------------------------

    @Override
    public boolean onCommand(CommandSender sender, Command command, String alias, String[] args) {
        // With no arguments the subcommand is the empty string; others are lowercased.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);

        switch (sub) {
            // The bare command opens the menu for players and prints the list for other senders.
            case "" -> {
                if (!sender.hasPermission(USE)) {
                    message(sender, "no-permission");
                } else if (sender instanceof Player player) {
                    openMenu(player);
                } else {
                    list(sender);
                }
            }
            case "list" -> {
                if (!sender.hasPermission(USE)) {
                    message(sender, "no-permission");
                } else {
                    list(sender);
                }
            }
            case "toggle" -> {
                // toggle checks its own permission inside.
                if (sender instanceof Player player) toggle(player);
                else message(sender, "players-only");
            }
            case "start", "stop", "auto" -> {
                if (!sender.hasPermission(ADMIN)) {
                    message(sender, "no-permission");
                } else if (args.length < 2) {
                    message(sender, "force-usage", Map.of("action", sub));
                } else {
                    // start maps to TRUE, stop to FALSE and auto to null.
                    Boolean mode = sub.equals("start") ? Boolean.TRUE
                            : sub.equals("stop") ? Boolean.FALSE : null;
                    force(sender, args[1], mode);
                }
            }
            case "reload" -> {
                if (!sender.hasPermission(ADMIN)) {
                    message(sender, "no-permission");
                    return true;
                }
                // The file must be reread before applySettings, which reads config().yaml().
                reloadConfigFile();
                applySettings();
                // Open menus are closed so none keeps showing data from before the reload.
                Menus.closeAll(this, holder -> holder instanceof Menu menu && menu.isOwnedBy(this));
                // Forced, so ambient effects restart with the new settings even if the set is
                // unchanged.
                recheck(true);
                // Restarts the timers with the new check and burn intervals.
                startTimers();
                message(sender, "reloaded",
                        Map.of("count", String.valueOf(seasons.size()), "running", runningNames()));
            }
            default -> {
                message(sender, "usage");
                // Admins also see the admin usage lines.
                if (sender.hasPermission(ADMIN)) message(sender, "usage-admin");
            }
        }
        // Always true, so the server never prints its own usage text.
        return true;
    }

    private void openMenu(Player player) {
        sound(player, "menu-open");
        new SeasonsMenu(player, this).open();
    }

    private void list(CommandSender sender) {
        LocalDate today = today();
        message(sender, "list-header", Map.of("count", String.valueOf(seasons.size())));
        for (Season season : seasons.values()) {
            String line = text("list-line", seasonValues(season, today));
            // A list line that renders empty is skipped.
            if (!line.isEmpty()) sender.sendMessage(Text.chat(line));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        boolean admin = sender.hasPermission(ADMIN);
        if (args.length == 1) {
            // list and toggle are always offered; the admin subcommands only to ADMIN holders.
            List<String> options = new ArrayList<>(List.of("list", "toggle"));
            if (admin) options.addAll(List.of("start", "stop", "auto", "reload"));
            return startingWith(options, args[0]);
        }
        // The second argument completes season ids only for start, stop and auto.
        if (args.length == 2 && admin && List.of("start", "stop", "auto").contains(args[0].toLowerCase(Locale.ROOT))) {
            return startingWith(new ArrayList<>(seasons.keySet()), args[1]);
        }
        return List.of();
    }

    private static List<String> startingWith(List<String> options, String typed) {
        // Case-insensitive prefix match; an empty argument keeps every option.
        String lower = typed.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(lower)) out.add(option);
        }
        return out;
    }
}
