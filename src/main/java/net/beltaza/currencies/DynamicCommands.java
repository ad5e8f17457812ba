package net.beltaza.currencies;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.beltaza.currencies.lib.platform.Scheduler;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.FormattedCommandAlias;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * Currencies as their own commands - `/gems` as well as `/currencies gems`.
 *
 * <p>Which names belong to which currency is configured in currencies.yml.
 * This file only cares about the mechanics, the behavior lives entirely in
 * the plugin ({@link #handler}).
 *
 * <p>A command is only ever registered when its name is not taken yet. A
 * conflict with another plugin, with the server or with commands.yml is
 * logged as a warning, and the taken name is left untouched.
 *
 * <p>Since a registered command may stay in the command map after the
 * plugin is disabled, each command checks the plugin is enabled before it
 * does anything.
 */
final class DynamicCommands {

    /** What happens when a currency command is used. */
    interface Handler {
        void run(String currencyId, CommandSender sender, String label, String[] args);

        List<String> complete(String currencyId, CommandSender sender, String[] args);
    }

    private final Plugin plugin;
    private final Handler handler;
    /** Requested wiring, as read from currencies.yml - command name -> currency id. */
    private final Map<String, String> requested;

    /** Every command handed to the command map - to be found again by object identity. */
    private final List<Bound> registered = new ArrayList<>();

    /**
     * Labels that were actually registered under their plain name - in
     * registration order.
     */
    private final List<String> active = new ArrayList<>();

    DynamicCommands(Plugin plugin, Handler handler, Map<String, String> commands) {
        this.plugin = plugin;
        this.handler = handler;
        this.requested = new LinkedHashMap<>(commands);
    }

    /**
     * Requested wiring, as read - what the administrator wanted to have.
     */
    Map<String, String> requested() {
        return Map.copyOf(requested);
    }

    /**
     * Labels that are currently working - empty when none could be registered.
     */
    List<String> active() {
        return List.copyOf(active);
    }

    /**
     * Registers the commands through the global scheduler, once the server
     * runs tasks.
     */
    void registerAfterStartup() {
        if (requested.isEmpty())
            return;
        // Deferred to the global scheduler; register() checks again that the plugin is still
        // enabled when the task runs.
        Scheduler.global(plugin, this::register);
    }

    private void register() {
        if (!plugin.isEnabled()) {
            return;
        }
        CommandMap commandMap = commandMap();
        if (commandMap == null) {
            plugin.getLogger().warning("Could not reach the server's command table, so "
                    + requested.keySet().stream().map(name -> "/" + name).toList()
                    + " are not available. /currencies <currency> works as usual.");
            return;
        }
        // Bukkit also files each command under prefix:label. register returns false when only that
        // prefixed form could be taken.
        String fallbackPrefix = plugin.getName().toLowerCase(Locale.ROOT);
        List<String> taken = new ArrayList<>();
        for (Map.Entry<String, String> wiring : requested.entrySet()) {
            String label = wiring.getKey();
            /* Only truly free labels are used, never one that someone else
               already has. */
            Command owner = commandMap.getCommand(label);
            if (owner != null) {
                plugin.getLogger().warning("/" + label + " (currency " + wiring.getValue()
                        + ") already belongs to " + owner(owner, label) + " - skipped, nothing was taken over. "
                        + "Use /currencies " + wiring.getValue() + " or give the currency another command in currencies.yml.");
                continue;
            }
            Bound bound = new Bound(label, wiring.getValue());
            if (!commandMap.register(fallbackPrefix, bound)) {
                /* getCommand saw nothing and still the name is not ours:
                   only the prefixed label works. */
                plugin.getLogger().warning("/" + label + " was taken at the same moment - only /"
                        + fallbackPrefix + ":" + label + " works.");
            } else {
                taken.add("/" + label);
                active.add(label);
            }
            /* A prefix-only command is ours too and is removed by unregister. */
            registered.add(bound);
        }
        // Clients are only told about changes when something was actually added to the map.
        if (!registered.isEmpty())
            syncCommands();
        if (!taken.isEmpty())
            plugin.getLogger().info("Currency commands registered: " + String.join(", ", taken) + ".");
    }

    /**
     * Removes all currency commands again from the command map.
     *
     * <p>Only the plugin's own {@link Bound} instances are removed, found by
     * object identity among the known commands. If the command map cannot be
     * reached, it is left alone and only a warning is logged on errors.
     */
    void unregister() {
        if (registered.isEmpty())
            return;
        try {
            CommandMap commandMap = commandMap();
            // Without the known-commands table, only Command.unregister is called.
            Map<String, Command> knownCommands = commandMap == null ? null : knownCommands(commandMap);
            for (Bound command : registered) {
                if (knownCommands != null) {
                    List<String> stale = new ArrayList<>();
                    for (Map.Entry<String, Command> entry : knownCommands.entrySet()) {
                        // Compared by identity, so a command of someone else under the same label
                        // stays in place.
                        if (entry.getValue() == command)
                            stale.add(entry.getKey());
                    }
                    // Labels are collected first and removed afterwards, because removing while
                    // iterating entrySet would throw ConcurrentModificationException.
                    for (String label : stale)
                        knownCommands.remove(label);
                }
                if (commandMap != null)
                    command.unregister(commandMap);
            }
        } catch (RuntimeException | LinkageError problem) {
            plugin.getLogger().warning("Could not remove the currency commands: " + problem);
        }
        // Cleared even after an error, so a second call does nothing.
        registered.clear();
        active.clear();
    }

    /**
     * Who is occupying a label - for the warning.
     */
    private String owner(Command occupant, String label) {
        if (occupant instanceof PluginIdentifiableCommand identifiable && identifiable.getPlugin() != null)
            return "the plugin " + identifiable.getPlugin().getName();
        if (occupant instanceof FormattedCommandAlias)
            return "an alias in the server's commands.yml (remove '" + label + "' there and restart)";
        return "Minecraft or the server itself";
    }

    /**
     * The server's command table - through the server's getCommandMap method,
     * otherwise through the plugin manager's field. Null when neither works.
     */
    private CommandMap commandMap() {
        try {
            // Looked up by name on the server's runtime class, because getCommandMap is not part
            // of the Server interface.
            Object commands = plugin.getServer().getClass().getMethod("getCommandMap").invoke(plugin.getServer());
            if (commands instanceof CommandMap map)
                return map;
        } catch (ReflectiveOperationException | RuntimeException notAvailable) {
            // try the field below
        }
        try {
            PluginManager pluginManager = plugin.getServer().getPluginManager();
            // Searched up the class chain, since the field may sit on a superclass of the runtime
            // plugin manager.
            Field field = findField(pluginManager.getClass(), "commandMap");
            if (field == null)
                return null;
            field.setAccessible(true);
            return field.get(pluginManager) instanceof CommandMap map ? map : null;
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            return null;
        }
    }

    private static Map<String, Command> knownCommands(CommandMap commandMap) {
        try {
            Object result = commandMap.getClass().getMethod("getKnownCommands").invoke(commandMap);
            // The contents are assumed to be label to Command; nothing here checks the entry
            // types.
            if (result instanceof Map<?, ?> map) {
                @SuppressWarnings("unchecked")
                Map<String, Command> commands = (Map<String, Command>) map;
                return commands;
            }
        } catch (ReflectiveOperationException | RuntimeException notWithReflection) {
            // try the field below
        }
        try {
            Field field = findField(commandMap.getClass(), "knownCommands");
            if (field == null)
                return null;
            field.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, Command> commands = (Map<String, Command>) field.get(commandMap);
            return commands;
        } catch (ReflectiveOperationException | RuntimeException fieldUnavailable) {
            return null;
        }
    }

    private static Field findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                // getDeclaredField only sees fields of this exact class, hence the walk up to
                // Object. The result is null when no class declares the field.
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException missing) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Makes the new labels known to the clients - reflectively, since this
     * method is not part of the Bukkit API. On a server without it the labels
     * still work.
     */
    private void syncCommands() {
        try {
            plugin.getServer().getClass().getMethod("syncCommands").invoke(plugin.getServer());
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            plugin.getLogger().fine("syncCommands not available: " + unavailable);
        }
    }

    private final class Bound extends Command implements PluginIdentifiableCommand {

        private final String currencyId;

        private Bound(String label, String currencyId) {
            super(label);
            this.currencyId = currencyId;
            setDescription("Your " + currencyId + " - balance, pay, top and shop.");
            setUsage("/" + label + " [bal|pay|top|shop]");
        }

        /**
         * A command still in the map after the plugin was disabled does nothing.
         */
        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            // Returns true in every case, so the server never prints the usage text for these
            // commands.
            if (!plugin.isEnabled())
                return true;
            handler.run(currencyId, sender, label, args);
            return true;
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
            if (!plugin.isEnabled())
                return List.of();
            List<String> suggestions = handler.complete(currencyId, sender, args);
            // A handler returning null is turned into an empty list for the server.
            return suggestions == null ? List.of() : suggestions;
        }

        @Override
        public Plugin getPlugin() {
            // Lets owner() and the server attribute this command to the plugin.
            return plugin;
        }
    }
}
