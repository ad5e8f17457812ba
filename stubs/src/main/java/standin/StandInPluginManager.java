// Stand-in server (not the real server): loads plug-in jars and takes console lines.
package standin;

import java.io.*;
import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.Logger;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.*;
import org.bukkit.event.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.*;

public class StandInPluginManager implements PluginManager {
    private record Handler(Plugin plugin, Object listener, Method method, EventPriority priority, boolean ignoreCancelled) {
    }

    private final StandInServer server;
    /** Loaded plug-ins, in load order (the PlaceholderAPI stand-in is not among them). */
    final List<JavaPlugin> loaded = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();
    /** The always present, always enabled PlaceholderAPI. */
    private final Plugin papi = new Plugin() {
        private final PluginDescriptionFile description = new PluginDescriptionFile("PlaceholderAPI", "standin", "");
        public String getName() { return "PlaceholderAPI"; }
        public Logger getLogger() { return Logger.getLogger("PlaceholderAPI"); }
        public Server getServer() { return server; }
        public boolean isEnabled() { return true; }
        public File getDataFolder() { return new File(server.root, "plugins/PlaceholderAPI"); }
        public InputStream getResource(String name) { return null; }
        public PluginDescriptionFile getDescription() { return description; }
        public void onEnable() { }
        public void onDisable() { }
    };

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    /** The current server's PlaceholderAPI expansions, by lower-case identifier. */
    public static Map<String, PlaceholderExpansion> expansions() {
        if (Bukkit.getServer() instanceof StandInServer s) return s.getPluginManager().expansions;
        throw new IllegalStateException("no stand-in server");
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Throws IllegalStateException here, where Bukkit throws IllegalPluginAccessException.
        if (!plugin.isEnabled()) throw new IllegalStateException(plugin.getName() + " tried to register a listener while disabled");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            // A method marked EventHandler with the wrong parameters is skipped silently here,
            // while Bukkit logs it as an invalid handler signature.
            if (h == null || m.isBridge() || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, h.priority(), h.ignoreCancelled()));
        }
    }

    public void unregisterAll(Plugin plugin) { handlers.removeIf(h -> h.plugin == plugin); }

    @Override
    public void callEvent(Event event) {
        // Any thread may call this here, while Bukkit throws if a synchronous event is called off
        // the main thread.
        List<Handler> list = new ArrayList<>(handlers);
        list.sort(Comparator.comparing(Handler::priority));
        for (Handler h : list) {
            if (!h.method.getParameterTypes()[0].isInstance(event)
                    || h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (ReflectiveOperationException e) {
                server.report("Could not pass " + event.getEventName() + " to " + h.plugin.getName(),
                        e instanceof InvocationTargetException i ? i.getCause() : e);
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        if (papi.getName().equals(name)) return papi;
        return loaded.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public Plugin[] getPlugins() {
        List<Plugin> all = new ArrayList<>(loaded);
        all.add(0, papi);
        return all.toArray(new Plugin[0]);
    }

    /**
     * No PluginEnableEvent is called here, unlike Bukkit.
     */
    void enable(JavaPlugin p) {
        server.out("[" + p.getName() + "] ", "Enabling " + p.getDescription().getFullName());
        ((PluginClassLoader) p.getClass().getClassLoader()).setEnabled(true);
        try {
            p.onEnable();
        } catch (Throwable e) {
            server.report("Error while enabling " + p.getName(), e);
            disablePlugin(p);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        // Only plug-ins from a PluginClassLoader are disabled, and no PluginDisableEvent is
        // called. Bukkit's disable also unregisters services and closes the class loader.
        if (!plugin.isEnabled() || !(plugin.getClass().getClassLoader() instanceof PluginClassLoader loader)) return;
        server.out("[" + plugin.getName() + "] ", "Disabling " + plugin.getName());
        try {
            plugin.onDisable();
        } catch (Throwable e) {
            server.report("Error while disabling " + plugin.getName(), e);
        }
        loader.setEnabled(false);
        server.getScheduler().cancelTasks(plugin);
        unregisterAll(plugin);
        expansions.values().removeIf(x -> x.getClass().getClassLoader() == loader);
    }
}
