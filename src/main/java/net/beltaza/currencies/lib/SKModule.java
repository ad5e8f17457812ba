package net.beltaza.currencies.lib;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The base of every plug-in built on this library. It only adds what a plug-in needs to take
 * itself out of the server after a failed start.
 */
public abstract class SKModule extends JavaPlugin {

    /** Goes through the plugin manager, so the server calls onDisable and drops listeners and tasks. */
    protected void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }
}
