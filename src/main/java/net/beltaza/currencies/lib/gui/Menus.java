package net.beltaza.currencies.lib.gui;

import java.util.function.Predicate;

import net.beltaza.currencies.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

/** Menus of all online players at once. */
public final class Menus {

    private Menus() { }

    /**
     * Closes each open menu whose holder matches. On Folia the close runs on the player's region
     * while the plug-in can still schedule; otherwise at once.
     */
    public static void closeAll(Plugin plugin, Predicate<InventoryHolder> matches) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!matches.test(player.getOpenInventory().getTopInventory().getHolder())) continue;
            if (Scheduler.folia() && plugin.isEnabled()) Scheduler.atEntity(plugin, player, player::closeInventory);
            else player.closeInventory();
        }
    }
}
