// Stand-in for the Bukkit API (only what the plug-in calls); not the real server.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** A concrete class here: what a player has open (top) over their own inventory (bottom). */
public class InventoryView {
    private final HumanEntity player;
    private final Inventory top, bottom;
    private final String title;

    public InventoryView(HumanEntity player, Inventory top, Inventory bottom, String title) {
        this.player = player;
        this.top = top;
        this.bottom = bottom;
        this.title = title;
    }

    public HumanEntity getPlayer() { return player; }

    public Inventory getTopInventory() { return top; }

    public Inventory getBottomInventory() { return bottom; }

    public String getTitle() { return title; }
}
