package net.beltaza.currencies.lib.gui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.currencies.lib.sound.Sounds;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/** Keeps the items of a plug-in's menus where they are and hands each click to its menu. */
public final class MenuListener implements Listener {

    private static final Map<String, Sounds> SOUNDS = new ConcurrentHashMap<>();

    private final Plugin plugin;

    public MenuListener(Plugin plugin) {
        this.plugin = plugin;
    }

    /** The sounds whose {@code click} key plays on a click on a filled slot. */
    public static void useSounds(Plugin plugin, Sounds sounds) {
        SOUNDS.put(plugin.getName(), sounds);
    }

    private Menu ours(Inventory inventory) {
        return inventory != null && inventory.getHolder() instanceof Menu menu && menu.isOwnedBy(plugin)
                ? menu : null;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        Menu menu = ours(event.getInventory());
        if (menu == null) return;
        // Cancelled before the menu acts, so nothing can be taken out even when it throws.
        event.setCancelled(true);
        ItemStack item = event.getCurrentItem();
        Sounds sounds = SOUNDS.get(plugin.getName());
        if (sounds != null && item != null && !item.getType().isAir() && event.getWhoClicked() instanceof Player player)
            sounds.play(player, "click");
        menu.onClick(event);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (ours(event.getInventory()) != null) event.setCancelled(true);
    }
}
