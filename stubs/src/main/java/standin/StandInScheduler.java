// Stand-in server (not the real server): loads plug-in jars and takes console lines.
package standin;

import java.util.*;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.*;

/** Tasks run on the server thread when their tick is due. */
final class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private long tick;
    private int ids;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    private static final class Task implements BukkitTask {
        Plugin owner;
        Runnable body;
        int id;
        long due, period;
        volatile boolean cancelled, done;

        public void cancel() { cancelled = true; }
        public boolean isCancelled() { return cancelled; }
        public int getTaskId() { return id; }
    }

    private synchronized Task add(Plugin plugin, Runnable body, long delay, long period) {
        // Throws IllegalStateException here, where Bukkit throws IllegalPluginAccessException.
        if (!plugin.isEnabled()) throw new IllegalStateException(plugin.getName() + " tried to schedule a task while disabled");
        Task t = new Task();
        t.owner = plugin;
        t.body = Objects.requireNonNull(body);
        t.id = ++ids;
        t.due = tick + Math.max(1, delay);
        t.period = period;
        tasks.add(t);
        return t;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 1, 0); }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, 0); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period repeats every tick here, while Bukkit runs such a task once and turns
        // only a period of 0 into 1.
        return add(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        tasks.forEach(t -> t.cancelled |= t.owner == plugin);
    }

    /** One tick: every due task in due order; timers are put back. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            tasks.removeIf(t -> t.cancelled || t.done);
            for (Task t : tasks) if (t.due <= tick) due.add(t);
            due.sort(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id));
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            try {
                t.body.run();
            } catch (Throwable e) {
                server.report("Task #" + t.id + " of " + t.owner.getName() + " failed", e);
            }
            synchronized (this) {
                t.done = t.period == 0;
                t.due = tick + t.period;
            }
        }
    }
}
