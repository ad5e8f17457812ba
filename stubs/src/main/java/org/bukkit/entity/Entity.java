// Stand-in for the Bukkit API (only what the plug-in calls); not the real server.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;

public interface Entity {
    String getName();

    UUID getUniqueId();

    EntityScheduler getScheduler();
}
