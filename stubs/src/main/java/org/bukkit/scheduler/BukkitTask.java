// Stand-in for the Bukkit API (only what the plug-in calls); not the real server.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();

    boolean isCancelled();

    int getTaskId();
}
