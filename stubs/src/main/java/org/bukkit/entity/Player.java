// Stand-in for the Bukkit API (only what the plug-in calls); not the real server.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

public interface Player extends HumanEntity, OfflinePlayer {
    boolean isOnline();

    boolean canSee(Player other);

    void playSound(Entity entity, String sound, float volume, float pitch);
}
