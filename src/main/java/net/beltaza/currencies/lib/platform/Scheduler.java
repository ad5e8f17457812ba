package net.beltaza.currencies.lib.platform;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

/**
 * One way to schedule on Bukkit, Paper and Folia. Folia has no main thread, so there the work goes
 * to the global region or to the entity's own region.
 */
public final class Scheduler {

    private static final boolean FOLIA = detect();

    private Scheduler() { }

    /** A scheduled task of either kind. */
    public interface Task {
        void cancel();
    }

    private static boolean detect() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException notFolia) {
            return false;
        }
    }

    /** True only where Folia's regionised server class exists. */
    public static boolean folia() {
        return FOLIA;
    }

    /** Repeats {@code runnable} every {@code periodTicks}, first after {@code delayTicks}. */
    public static Task timer(Plugin plugin, Runnable runnable, long delayTicks, long periodTicks) {
        if (FOLIA) {
            ScheduledTask task = Bukkit.getGlobalRegionScheduler()
                    .runAtFixedRate(plugin, scheduled -> runnable.run(), Math.max(1, delayTicks), periodTicks);
            return task::cancel;
        }
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, runnable, delayTicks, periodTicks);
        return task::cancel;
    }

    /** Runs on the next tick, on the main thread or on Folia's global region. */
    public static Task global(Plugin plugin, Runnable runnable) {
        if (FOLIA) {
            ScheduledTask task = Bukkit.getGlobalRegionScheduler().run(plugin, scheduled -> runnable.run());
            return task::cancel;
        }
        BukkitTask task = Bukkit.getScheduler().runTask(plugin, runnable);
        return task::cancel;
    }

    /**
     * Runs on the next tick where the entity is; on Folia nothing runs when the entity is gone,
     * since there is no one left to run it for.
     */
    public static Task atEntity(Plugin plugin, Entity entity, Runnable runnable) {
        if (FOLIA) {
            ScheduledTask task = entity.getScheduler().run(plugin, scheduled -> runnable.run(), null);
            return task == null ? () -> { } : task::cancel;
        }
        BukkitTask task = Bukkit.getScheduler().runTask(plugin, runnable);
        return task::cancel;
    }
}
