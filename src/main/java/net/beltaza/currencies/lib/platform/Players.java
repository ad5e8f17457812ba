package net.beltaza.currencies.lib.platform;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Player names for tab completion. */
public final class Players {

    private Players() { }

    /** Online players the sender can see, so completion never reveals a hidden player; the console sees all. */
    public static List<String> visibleNames(CommandSender sender) {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!(sender instanceof Player viewer) || viewer.canSee(player)) names.add(player.getName());
        }
        return names;
    }
}
