// Stand-in for the Bukkit API (only what the plug-in calls); not the real server.
package org.bukkit.command;

import java.util.*;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command implements PluginIdentifiableCommand {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public CommandExecutor getExecutor() { return executor; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    @Override
    public Plugin getPlugin() { return owner; }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit throws CommandException and first checks permission; no permission is checked
        // here.
        if (!owner.isEnabled())
            throw new IllegalStateException("/" + label + " belongs to " + owner.getName() + ", which is disabled");
        boolean ok = executor != null && executor.onCommand(sender, this, label, args);
        if (!ok && !getUsage().isEmpty())
            sender.sendMessage(getUsage().replace("<command>", label));
        return ok;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter c = completer != null ? completer : executor instanceof TabCompleter t ? t : null;
        List<String> result = c == null || !owner.isEnabled() ? null : c.onTabComplete(sender, this, alias, args);
        // On null, Bukkit falls back to player names; here the list is empty.
        return result == null ? new ArrayList<>() : result;
    }
}
