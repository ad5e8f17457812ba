package net.beltaza.currencies.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * One YAML file in the plug-in's data folder, with the bundled resource of the same name as its
 * defaults.
 */
public final class ConfigFile {

    private static final Map<String, ConfigFile> SHARED = new ConcurrentHashMap<>();

    private final Plugin plugin;
    private final String name;
    private volatile YamlConfiguration yaml = new YamlConfiguration();

    public ConfigFile(Plugin plugin, String name) {
        this.plugin = plugin;
        this.name = name;
    }

    /** One instance per plug-in and file, so every caller reads what the last load read. */
    public static ConfigFile shared(Plugin plugin, String name) {
        return SHARED.computeIfAbsent(plugin.getName() + "/" + name, key -> new ConfigFile(plugin, name));
    }

    /** The server's language in upper case (EN, DE, ...), from the JVM's default locale. */
    public static String language(Plugin plugin) {
        String language = Locale.getDefault().getLanguage();
        return language.isEmpty() ? "EN" : language.toUpperCase(Locale.ROOT);
    }

    /**
     * Reads the file. With {@code defaults}, a missing file is written from the bundled resource,
     * and keys the resource has and the file lacks are added and saved - except inside the
     * sections named in {@code keepAsWritten}, whose entries the user owns: an item removed there
     * does not come back.
     */
    public ConfigFile load(boolean defaults, String... keepAsWritten) {
        File file = new File(plugin.getDataFolder(), name);
        if (!defaults) {
            yaml = YamlConfiguration.loadConfiguration(file);
            return this;
        }
        YamlConfiguration bundled = bundled();
        if (!file.exists() && bundled != null) {
            try (InputStream in = plugin.getResource(name)) {
                plugin.getDataFolder().mkdirs();
                Files.copy(in, file.toPath());
            } catch (IOException e) {
                plugin.getLogger().warning("Could not write " + name + ": " + e);
            }
        }
        YamlConfiguration read = YamlConfiguration.loadConfiguration(file);
        if (bundled != null && addMissing(read, bundled, keepAsWritten)) {
            try {
                read.save(file);
            } catch (IOException e) {
                plugin.getLogger().warning("Could not save the new keys of " + name + ": " + e);
            }
        }
        yaml = read;
        return this;
    }

    private YamlConfiguration bundled() {
        InputStream in = plugin.getResource(name);
        if (in == null) return null;
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return YamlConfiguration.loadConfiguration(reader);
        } catch (IOException e) {
            return null;
        }
    }

    /** Adds the leaves {@code read} lacks; true when anything was added. */
    private static boolean addMissing(YamlConfiguration read, YamlConfiguration bundled, String[] keep) {
        boolean added = false;
        for (String path : bundled.getKeys(true)) {
            if (bundled.isConfigurationSection(path) || read.contains(path) || kept(read, path, keep))
                continue;
            read.set(path, bundled.get(path));
            added = true;
        }
        return added;
    }

    /** Whether the path lies inside a kept section that the user's file has. */
    private static boolean kept(YamlConfiguration read, String path, String[] keep) {
        String[] parts = path.split("\\.");
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < parts.length - 1; i++) {
            if (i > 0) prefix.append('.');
            prefix.append(parts[i]);
            for (String section : keep)
                if (section.equals(parts[i]) && read.isConfigurationSection(prefix.toString())) return true;
        }
        return false;
    }

    public YamlConfiguration yaml() {
        return yaml;
    }

    /** The path under the data folder. */
    public String realPath() {
        return name;
    }
}
