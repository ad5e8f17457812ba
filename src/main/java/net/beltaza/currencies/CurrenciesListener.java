/*
 * Each join records the player's UUID and current name and saves the store. Each quit passes the
 * UUID to the plugin's forget.
 */
package net.beltaza.currencies;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

final class CurrenciesListener implements Listener {
    private final CurrenciesPlugin plugin;

    CurrenciesListener(CurrenciesPlugin plugin) { this.plugin = plugin; }

    /**
     * LOWEST priority runs this before other join handlers, so the name is already recorded when
     * they run.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        plugin.store().remember(event.getPlayer().getUniqueId(), event.getPlayer().getName());
        plugin.store().save(false, false);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) { plugin.forget(event.getPlayer().getUniqueId()); }

}
