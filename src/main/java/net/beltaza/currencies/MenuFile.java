package net.beltaza.currencies;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.beltaza.currencies.lib.config.ConfigFile;
import net.beltaza.currencies.lib.gui.MenuConfig;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * The shop menu file: the layout ({@link MenuConfig}) under menu.layout and
 * the special text lines under lines.
 */
public final class MenuFile {

    private final MenuConfig config;
    private final Map<String, String> lines = new HashMap<>();

    public MenuFile(Plugin plugin, String name) {
        ConfigFile file = new ConfigFile(plugin, name);
        YamlConfiguration yaml = file.load(true, "items").yaml();
        this.config = MenuConfig.load(yaml, "menu.layout", plugin.getLogger());
        /* Special texts the menu uses outside the layout. */
        ConfigurationSection section = yaml.getConfigurationSection("lines");
        // Without a lines section the map stays empty and every line() call returns "".
        if (section != null)
            for (String key : section.getKeys(false))
                lines.put(key, section.getString(key, ""));
    }

    public MenuConfig config() {
        return config;
    }

    public List<Integer> contentSlots() {
        return List.of();
    }

    /**
     * Special text of the menu - empty string when missing.
     */
    String line(String key) {
        String value = lines.get(key);
        return value == null ? "" : value;
    }
}
