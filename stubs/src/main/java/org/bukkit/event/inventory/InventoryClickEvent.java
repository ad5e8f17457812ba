// Stand-in for the Bukkit API (only what the plug-in calls); not the real server.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.*;
import org.bukkit.inventory.*;

public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final int rawSlot;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int rawSlot) {
        this.view = view;
        this.rawSlot = rawSlot;
    }

    /**
     * A negative raw slot, such as a click outside the window, counts as the top inventory here,
     * while Bukkit's getClickedInventory gives null for it.
     */
    private boolean top() { return rawSlot < view.getTopInventory().getSize(); }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }

    public int getRawSlot() { return rawSlot; }

    public int getSlot() { return top() ? rawSlot : rawSlot - view.getTopInventory().getSize(); }

    public Inventory getClickedInventory() { return top() ? view.getTopInventory() : view.getBottomInventory(); }

    public Inventory getInventory() { return view.getTopInventory(); }

    public InventoryView getView() { return view; }

    public ItemStack getCurrentItem() { return getClickedInventory().getItem(getSlot()); }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
