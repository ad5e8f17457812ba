// Stand-in for the Bukkit API (only what the plug-in calls); not the real server.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }
}
