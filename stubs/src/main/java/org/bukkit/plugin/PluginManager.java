// Stand-in for the Bukkit API (only what the plug-in calls); not the real server.
package org.bukkit.plugin;

import org.bukkit.event.*;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);

    Plugin getPlugin(String name);

    void disablePlugin(Plugin plugin);

    void callEvent(Event event);

    Plugin[] getPlugins();
}
