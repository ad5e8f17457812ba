// Stand-in for the Bukkit API (only what the plug-in calls); not the real server.
package org.bukkit.enchantments;

public enum Enchantment {
    UNBREAKING, MENDING
}
