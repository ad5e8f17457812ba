package net.beltaza.currencies.lib.storage;

import java.io.File;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/** Builds the storage that settings.yml's {@code storage} section names. */
public final class StorageFactory {

    private StorageFactory() { }

    /** A YAML file in the data folder, {@code storage.file}, data.yml when the section says none. */
    public static Storage baue(Plugin plugin, ConfigurationSection section) {
        String file = section == null ? "data.yml" : section.getString("file", "data.yml");
        return new YamlStorage(new File(plugin.getDataFolder(), file));
    }
}
