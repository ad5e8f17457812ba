// Stand-in for the Bukkit API (only what the plug-in calls); not the real server.
package org.bukkit.plugin.java;

import java.io.File;
import java.net.*;
import java.util.*;
import java.util.function.BiConsumer;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Stand-in only: one per plug-in, child-first for the plug-in's own jar or folder. A JavaPlugin made
 * by a class of this loader takes its name, description and data folder from it.
 */
public final class PluginClassLoader extends URLClassLoader {
    final PluginDescriptionFile description;
    final File dataFolder;
    final BiConsumer<String, String> out;
    final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    JavaPlugin plugin;

    /** out receives (prefix, text) for each log record. */
    public PluginClassLoader(File source, PluginDescriptionFile description, File dataFolder, ClassLoader parent,
            BiConsumer<String, String> out) throws MalformedURLException {
        super(new URL[] {source.toURI().toURL()}, parent);
        this.description = description;
        this.dataFolder = dataFolder;
        this.out = out;
    }

    public JavaPlugin getPlugin() { return plugin; }

    /** Commands declared in plugin.yml, by lower-case name; filled by the server. */
    public Map<String, PluginCommand> getCommands() { return commands; }

    public void setEnabled(boolean enabled) { plugin.enabled = enabled; }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (name.startsWith("java.") || name.startsWith("org.bukkit.") || name.startsWith("standin.")
                || name.startsWith("me.clip.placeholderapi.") || name.startsWith("io.papermc.paper."))
            return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                try {
                    c = findClass(name);
                } catch (ClassNotFoundException notOurs) {
                    return super.loadClass(name, resolve);
                }
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }
}
