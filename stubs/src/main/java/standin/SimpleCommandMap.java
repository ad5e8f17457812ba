// Stand-in server (not the real server): loads plug-in jars and takes console lines.
package standin;

import java.util.*;
import org.bukkit.command.*;

public class SimpleCommandMap implements CommandMap {
    private final Map<String, Command> known = new LinkedHashMap<>();

    /** The live table: label (and prefix:label) to command. */
    public Map<String, Command> getKnownCommands() { return known; }

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        boolean plain = file(prefix, command.getName(), command);
        for (String alias : command.getAliases()) file(prefix, alias, command);
        command.register(this);
        return plain;
    }

    private boolean file(String prefix, String label, Command command) {
        label = label.toLowerCase(Locale.ROOT).trim();
        known.put(prefix + ":" + label, command);
        // Here the first command to claim a plain label keeps it. Bukkit lets a command's own name
        // replace another command's alias.
        return known.putIfAbsent(label, command) == null;
    }

    @Override
    public Command getCommand(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return known.get(n.startsWith("/") ? n.substring(1) : n);
    }
}
