// Stand-in for the Bukkit API (only what the plug-in calls); not the real server.
package org.bukkit.plugin;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import org.yaml.snakeyaml.*;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** What plugin.yml says: name, version, main, api-version, softdepend, folia-supported, commands, permission defaults. */
public final class PluginDescriptionFile {
    private final String name, version, main, apiVersion;
    private final List<String> softDepend;
    private final boolean foliaSupported;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
        apiVersion = null;
        softDepend = List.of();
        foliaSupported = false;
    }

    public PluginDescriptionFile(InputStream in) {
        Object yaml = new Yaml(new SafeConstructor(new LoaderOptions())).load(new InputStreamReader(in, StandardCharsets.UTF_8));
        // Bukkit throws InvalidDescriptionException instead. It also rejects a missing version and
        // bad name characters, both of which pass here.
        if (!(yaml instanceof Map<?, ?> m) || m.get("name") == null || m.get("main") == null)
            throw new IllegalArgumentException("plugin.yml needs a name and a main");
        // Spaces in the name are kept here, while Bukkit replaces them with underscores.
        name = String.valueOf(m.get("name"));
        main = String.valueOf(m.get("main"));
        version = m.get("version") == null ? "" : String.valueOf(m.get("version"));
        apiVersion = m.get("api-version") == null ? null : String.valueOf(m.get("api-version"));
        softDepend = list(m.get("softdepend"));
        foliaSupported = Boolean.TRUE.equals(m.get("folia-supported"));
        if (m.get("commands") instanceof Map<?, ?> cm)
            cm.forEach((k, v) -> {
                Map<String, Object> c = new LinkedHashMap<>();
                if (v instanceof Map<?, ?> vm) vm.forEach((a, b) -> c.put(String.valueOf(a), b));
                commands.put(String.valueOf(k), c);
            });
        // A permission without a default gets op here, even where Bukkit would use a
        // default-permission key.
        if (m.get("permissions") instanceof Map<?, ?> pm)
            pm.forEach((k, v) -> permissionDefaults.put(String.valueOf(k).toLowerCase(Locale.ROOT),
                    v instanceof Map<?, ?> vm && vm.get("default") != null ? String.valueOf(vm.get("default")) : "op"));
    }

    /** A YAML value as a list of strings: a list, one value, or nothing. */
    public static List<String> list(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof List<?> l) l.forEach(e -> out.add(String.valueOf(e)));
        else if (o != null) out.add(String.valueOf(o));
        return out;
    }

    public String getName() { return name; }

    public String getVersion() { return version; }

    public String getMain() { return main; }

    public String getAPIVersion() { return apiVersion; }

    public List<String> getSoftDepend() { return softDepend; }

    public boolean isFoliaSupported() { return foliaSupported; }

    public String getFullName() { return name + " v" + version; }

    /** Command name to its plugin.yml entries (aliases, description, usage, ...). */
    public Map<String, Map<String, Object>> getCommands() { return commands; }

    /** Lower-case permission node to its default: true, false, op or not op. */
    public Map<String, String> getPermissionDefaults() { return permissionDefaults; }
}
