// Stand-in for the Bukkit API (only what the plug-in calls); not the real server.
package org.bukkit.command;

public class FormattedCommandAlias extends Command {
    public FormattedCommandAlias(String alias) {
        super(alias);
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) { return false; }
}
