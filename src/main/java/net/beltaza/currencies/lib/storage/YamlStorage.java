package net.beltaza.currencies.lib.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Every namespace as a section of one YAML file. All members are synchronized, so the save thread
 * and the main thread never see half a row.
 */
final class YamlStorage implements Storage {

    private final File file;
    private final YamlConfiguration yaml;
    private boolean dirty;

    YamlStorage(File file) {
        this.file = file;
        // A first start has no file yet, which is no error.
        this.yaml = file.exists() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
    }

    @Override
    public synchronized Map<String, Map<String, String>> readAll(String namespace) {
        Map<String, Map<String, String>> rows = new LinkedHashMap<>();
        ConfigurationSection section = yaml.getConfigurationSection(namespace);
        if (section == null) return rows;
        for (String id : section.getKeys(false)) {
            ConfigurationSection row = section.getConfigurationSection(id);
            if (row == null) continue;
            Map<String, String> columns = new LinkedHashMap<>();
            for (String column : row.getKeys(false)) columns.put(column, row.getString(column, ""));
            rows.put(id, columns);
        }
        return rows;
    }

    @Override
    public synchronized void write(String namespace, String id, Map<String, String> columns) {
        // Replaced whole, so a column the caller no longer writes does not linger.
        ConfigurationSection section = yaml.getConfigurationSection(namespace);
        if (section == null) section = yaml.createSection(namespace);
        section.set(id, null);
        ConfigurationSection row = section.createSection(id);
        columns.forEach(row::set);
        dirty = true;
    }

    /** A failed write throws, so the caller knows to write everything again. */
    @Override
    public synchronized void flush() {
        if (!dirty) return;
        try {
            yaml.save(file);
            dirty = false;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public synchronized void close() {
        flush();
    }
}
