package net.beltaza.currencies.lib.platform;

import org.bukkit.plugin.Plugin;

/** The one line that says a plug-in finished its start. */
public final class Startup {

    private Startup() { }

    /** Called only after a start that threw nothing, so the line means the plug-in is usable. */
    public static void melde(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " v" + plugin.getDescription().getVersion()
                + " is up" + (Scheduler.folia() ? " on Folia." : "."));
    }
}
