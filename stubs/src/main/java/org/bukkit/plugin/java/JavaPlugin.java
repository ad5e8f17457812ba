// Stand-in for the Bukkit API (only what the plug-in calls); not the real server.
package org.bukkit.plugin.java;

import java.io.*;
import java.net.*;
import java.util.Locale;
import java.util.logging.*;
import org.bukkit.*;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.*;

public abstract class JavaPlugin implements Plugin {
    private final PluginClassLoader loader;
    private final Logger logger;
    volatile boolean enabled;

    /** Takes everything from the PluginClassLoader that loaded the subclass (none when made otherwise). */
    protected JavaPlugin() {
        loader = getClass().getClassLoader() instanceof PluginClassLoader l ? l : null;
        // Outside a PluginClassLoader the plug-in is still made here, with no description, data
        // folder or commands, while Bukkit's constructor throws.
        if (loader == null) {
            logger = Logger.getLogger(getClass().getName());
            return;
        }
        if (loader.plugin != null) throw new IllegalStateException(loader.description.getName() + " is already created");
        loader.plugin = this;
        String prefix = "[" + getName() + "] ";
        logger = new Logger(getName(), null) {
            @Override
            public void log(LogRecord r) {
                int level = r.getLevel().intValue();
                if (level < Level.INFO.intValue()) return;
                String tag = level >= Level.SEVERE.intValue() ? "SEVERE: " : level >= Level.WARNING.intValue() ? "WARN: " : "";
                Throwable t = r.getThrown();
                loader.out.accept(prefix + tag, new SimpleFormatter().formatMessage(r) + (t == null ? "" : " (" + t + ")"));
                if (t != null) t.printStackTrace();
            }
        };
    }

    public static JavaPlugin getProvidingPlugin(Class<?> clazz) {
        if (clazz.getClassLoader() instanceof PluginClassLoader l && l.plugin != null) return l.plugin;
        throw new IllegalArgumentException(clazz.getName() + " does not come from a plug-in");
    }

    @Override
    public String getName() { return loader == null ? getClass().getSimpleName() : loader.description.getName(); }

    @Override
    public Logger getLogger() { return logger; }

    @Override
    public Server getServer() { return Bukkit.getServer(); }

    @Override
    public boolean isEnabled() { return enabled; }

    @Override
    public File getDataFolder() { return loader == null ? null : loader.dataFolder; }

    @Override
    public PluginDescriptionFile getDescription() { return loader == null ? null : loader.description; }

    @Override
    public InputStream getResource(String name) {
        URL url = loader == null ? null : loader.findResource(name);
        if (url == null) return null;
        try {
            URLConnection c = url.openConnection();
            c.setUseCaches(false);
            return c.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    public PluginCommand getCommand(String name) {
        // Only names declared in plugin.yml are found here, not aliases; Bukkit also looks the
        // name up in the command map, aliases included.
        return loader == null ? null : loader.commands.get(name.toLowerCase(Locale.ROOT));
    }

    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }
}
