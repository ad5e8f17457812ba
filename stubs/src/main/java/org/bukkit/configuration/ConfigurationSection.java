// Stand-in for the Bukkit API (only what the plug-in calls); not the real server.
package org.bukkit.configuration;

import java.util.*;

/** A concrete class here (an interface in Bukkit): a map of keys to values or nested sections. */
public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final String path;

    protected ConfigurationSection(String path) {
        this.path = path;
    }

    public String getCurrentPath() { return path; }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof ConfigurationSection s)
                for (String sub : s.getKeys(true)) keys.add(k + "." + sub);
        });
        return keys;
    }

    /** The section holding the last key of the path (created when asked), else null. */
    private ConfigurationSection holder(String p, boolean create) {
        ConfigurationSection s = this;
        int i;
        while ((i = p.indexOf('.')) >= 0) {
            String key = p.substring(0, i);
            p = p.substring(i + 1);
            Object o = s.map.get(key);
            if (!(o instanceof ConfigurationSection)) {
                if (!create) return null;
                o = s.child(key);
                s.map.put(key, o);
            }
            s = (ConfigurationSection) o;
        }
        return s;
    }

    private static String last(String p) { return p.substring(p.lastIndexOf('.') + 1); }

    private ConfigurationSection child(String key) { return new ConfigurationSection(path.isEmpty() ? key : path + "." + key); }

    public boolean contains(String p) { return get(p) != null; }

    public Object get(String p) { return get(p, null); }

    public Object get(String p, Object def) {
        if (p.isEmpty()) return this;
        ConfigurationSection s = holder(p, false);
        Object v = s == null ? null : s.map.get(last(p));
        return v == null ? def : v;
    }

    public void set(String p, Object value) {
        if (value == null) {
            ConfigurationSection s = holder(p, false);
            if (s != null) s.map.remove(last(p));
            return;
        }
        ConfigurationSection s = holder(p, true);
        s.map.put(last(p), s.wrap(last(p), value));
    }

    /** Maps become sections, with their keys as strings. */
    protected Object wrap(String key, Object value) {
        if (!(value instanceof Map<?, ?> m)) return value;
        ConfigurationSection s = child(key);
        m.forEach((k, v) -> {
            if (v != null) s.map.put(String.valueOf(k), s.wrap(String.valueOf(k), v));
        });
        return s;
    }

    public ConfigurationSection createSection(String p) {
        ConfigurationSection s = holder(p, true), c = s.child(last(p));
        s.map.put(last(p), c);
        return c;
    }

    public ConfigurationSection getConfigurationSection(String p) {
        return get(p) instanceof ConfigurationSection s ? s : null;
    }

    public boolean isConfigurationSection(String p) { return get(p) instanceof ConfigurationSection; }

    public boolean isString(String p) { return get(p) instanceof String; }

    public String getString(String p) { return getString(p, null); }

    public String getString(String p, String def) {
        Object v = get(p);
        return v == null || v instanceof ConfigurationSection ? def : v.toString();
    }

    public int getInt(String p, int def) { return get(p) instanceof Number n ? n.intValue() : def; }

    public long getLong(String p, long def) { return get(p) instanceof Number n ? n.longValue() : def; }

    public double getDouble(String p, double def) { return get(p) instanceof Number n ? n.doubleValue() : def; }

    public boolean getBoolean(String p, boolean def) { return get(p) instanceof Boolean b ? b : def; }

    public List<String> getStringList(String p) {
        List<String> list = new ArrayList<>();
        // Bukkit keeps only strings and primitive values; here every entry, maps and null
        // included, is added as text.
        if (get(p) instanceof List<?> l)
            for (Object o : l) list.add(String.valueOf(o));
        return list;
    }

    /** Plain nested maps and lists, for saving. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? s.toMap() : v));
        return out;
    }
}
