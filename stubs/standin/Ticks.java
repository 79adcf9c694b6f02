// The stand-in server's tick clock: the Bukkit scheduler and Paper's global region scheduler over one
// queue. Tasks may be scheduled from any thread; they run on the main thread inside tick().
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class Ticks implements BukkitScheduler, GlobalRegionScheduler {

    /** A task as both schedulers hand it out; a period of 0 runs it once. */
    public static final class Task implements BukkitTask, ScheduledTask {

        private final Plugin plugin;
        private final Consumer<ScheduledTask> body;
        private final long period;
        private long due;
        private volatile boolean cancelled;

        private Task(Plugin plugin, Consumer<ScheduledTask> body, long period, long due) {
            this.plugin = plugin;
            this.body = body;
            this.period = period;
            this.due = due;
        }

        @Override public void cancel() { cancelled = true; }
    }

    private final List<Task> tasks = new ArrayList<>(); // in the order they were (re)scheduled
    private long now;

    /** First run after {@code delay} ticks (at least the next one); a disabled plugin's task never runs. */
    public synchronized Task schedule(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period) {
        Task task = new Task(plugin, body, period, now + Math.max(1, delay));
        // Scheduling for a disabled plugin returns an already cancelled task in this stub, whereas
        // the Bukkit and Paper schedulers throw IllegalPluginAccessException.
        if (plugin.isEnabled()) {
            tasks.add(task);
        } else {
            task.cancelled = true;
        }
        return task;
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period repeats the task every tick in this stub, unlike Bukkit, where a
        // period below zero makes it run only once; a period of zero repeats every tick in both.
        return schedule(plugin, scheduled -> task.run(), delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, scheduled -> task.run(), delay, 0);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, scheduled -> task.run(), 1, 0); }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) { return schedule(plugin, task, 1, 0); }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return schedule(plugin, task, positive(delayTicks), 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks,
            long periodTicks) {
        return schedule(plugin, task, positive(initialDelayTicks), positive(periodTicks));
    }

    private static long positive(long ticks) {
        if (ticks < 1) throw new IllegalArgumentException("ticks must be at least 1, not " + ticks);
        return ticks;
    }

    /** Advances the clock one tick and runs the tasks due by then. */
    public void tick() {
        List<Task> due;
        synchronized (this) {
            now++;
            due = tasks.stream().filter(task -> task.due <= now).toList();
            tasks.removeAll(due);
        }
        for (Task task : due) {
            if (task.cancelled) continue;
            try {
                task.body.accept(task);
            } catch (Throwable failed) {
                task.plugin.getLogger().log(Level.WARNING, "A task of " + task.plugin.getName() + " failed", failed);
            }
            if (task.period > 0 && !task.cancelled && task.plugin.isEnabled()) {
                synchronized (this) {
                    task.due += task.period;
                    tasks.add(task);
                }
            }
        }
    }

    /** Drops every task of a plugin (it was disabled). */
    public synchronized void cancel(Plugin plugin) { tasks.removeIf(task -> task.plugin == plugin); }
}
