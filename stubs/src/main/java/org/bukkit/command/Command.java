// Stand-in for the Bukkit API (only what the plug-in calls); not the real server.
package org.bukkit.command;

import java.util.*;

public abstract class Command {
    private final String name;
    private final List<String> aliases = new ArrayList<>();
    private String description = "";
    private String usage = "";
    private CommandMap map;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    /**
     * Bukkit keeps a separate label; here it is always the name.
     */
    public String getLabel() { return name; }

    public List<String> getAliases() { return aliases; }

    public Command setAliases(List<String> list) {
        aliases.clear();
        aliases.addAll(list);
        return this;
    }

    public String getDescription() { return description; }

    public Command setDescription(String text) {
        description = text == null ? "" : text;
        return this;
    }

    public String getUsage() { return usage; }

    public Command setUsage(String text) {
        usage = text == null ? "" : text;
        return this;
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /**
     * Bukkit suggests visible online player names by default; this stub suggests none.
     */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return new ArrayList<>();
    }

    public boolean register(CommandMap commandMap) {
        if (map != null && map != commandMap) return false;
        map = commandMap;
        return true;
    }

    public boolean unregister(CommandMap commandMap) {
        if (map != null && map != commandMap) return false;
        map = null;
        return true;
    }

    public boolean isRegistered() { return map != null; }
}
