// Stand-in for the Bukkit API (only what the plug-in calls); not the real server.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public interface PluginIdentifiableCommand {
    Plugin getPlugin();
}
