// Stand-in for the Bukkit API (only what the plug-in calls); not the real server.
package org.bukkit.plugin;

import java.io.*;
import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin {
    String getName();

    Logger getLogger();

    Server getServer();

    boolean isEnabled();

    File getDataFolder();

    InputStream getResource(String name);

    PluginDescriptionFile getDescription();

    void onEnable();

    void onDisable();
}
