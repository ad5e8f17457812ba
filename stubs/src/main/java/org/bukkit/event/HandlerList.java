// Stand-in for the Bukkit API (only what the plug-in calls); not the real server.
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import standin.StandInPluginManager;

public final class HandlerList {
    private HandlerList() {
    }

    public static void unregisterAll(Plugin plugin) {
        if (Bukkit.getServer() != null && Bukkit.getPluginManager() instanceof StandInPluginManager m)
            m.unregisterAll(plugin);
    }
}
