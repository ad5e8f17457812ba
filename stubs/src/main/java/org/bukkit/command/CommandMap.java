// Stand-in for the Bukkit API (only what the plug-in calls); not the real server.
package org.bukkit.command;

public interface CommandMap {
    boolean register(String fallbackPrefix, Command command);

    Command getCommand(String name);
}
