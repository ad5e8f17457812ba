package net.beltaza.currencies.lib.gui;

import net.beltaza.currencies.lib.platform.Scheduler;
import net.beltaza.currencies.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A chest menu for one viewer. The menu is its inventory's holder, so {@link MenuListener} finds
 * it again from any click, and every click and drag in it is cancelled there.
 */
public abstract class Menu implements InventoryHolder {

    protected final Player viewer;
    /** The plug-in whose class this menu is, so one plug-in never handles another's menus. */
    private final Plugin owner = JavaPlugin.getProvidingPlugin(getClass());
    private Inventory inventory;

    protected Menu(Player viewer) {
        this.viewer = viewer;
    }

    protected abstract String title();

    protected abstract int rows();

    protected abstract void draw();

    protected abstract void onClick(InventoryClickEvent event);

    public void open() {
        inventory = Bukkit.createInventory(this, rows() * 9, Text.chat(title()));
        draw();
        viewer.openInventory(inventory);
    }

    /** Draws the whole menu again, so nothing of the last draw is left. */
    public void refresh() {
        inventory.clear();
        draw();
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public boolean isOwnedBy(Plugin plugin) {
        return owner.equals(plugin);
    }

    /** A copy, so a stack the caller changes later never changes what the menu shows. */
    protected ItemStack displayOnly(ItemStack stack) {
        return stack.clone();
    }

    /** False for a click in the viewer's own inventory below the menu. */
    protected boolean clickedTopInventory(InventoryClickEvent event) {
        return inventory != null && inventory.equals(event.getClickedInventory());
    }

    /** An inventory must not be closed or swapped inside its own click event, hence the next tick. */
    protected void spaeter(Runnable runnable) {
        Scheduler.atEntity(owner, viewer, runnable);
    }
}
