// Stand-in for the Bukkit API (only what the plug-in calls); not the real server.
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.*;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class YamlConfiguration extends ConfigurationSection {
    public YamlConfiguration() {
        super("");
    }

    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return read(reader, file.toString());
        } catch (IOException | RuntimeException e) {
            System.err.println("Cannot load " + file + ": " + e);
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) { return read(reader, "reader"); }

    private static YamlConfiguration read(Reader reader, String what) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            Object root = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
            if (root instanceof Map<?, ?> m)
                m.forEach((k, v) -> c.set(String.valueOf(k), v));
            else if (root != null)
                throw new IllegalArgumentException("top level is not a map");
        } catch (RuntimeException e) {
            System.err.println("Cannot load " + what + ": " + e);
            c.map.clear();
        }
        return c;
    }

    public String saveToString() {
        if (map.isEmpty()) return "";
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        o.setIndent(2);
        o.setWidth(Integer.MAX_VALUE);
        // Bukkit keeps the loaded file's comments by default; dumping plain maps here writes none.
        return new Yaml(o).dump(toMap());
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
