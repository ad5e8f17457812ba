// Stand-in for the Bukkit API (only what the plug-in calls); not the real server.
package org.bukkit.inventory;

public interface Inventory {
    int getSize();

    void setItem(int index, ItemStack item);

    ItemStack getItem(int index);

    void clear();

    InventoryHolder getHolder();
}
