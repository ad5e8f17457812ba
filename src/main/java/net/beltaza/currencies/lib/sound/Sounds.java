package net.beltaza.currencies.lib.sound;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * The sounds of settings.yml's {@code sounds} section: each key a sound name with an optional
 * volume and pitch after it, such as {@code "entity.villager.no 1 0.8"}.
 */
public final class Sounds {

    private record Sound(String name, float volume, float pitch) {}

    private volatile Map<String, Sound> sounds = Map.of();

    public Sounds(ConfigurationSection section) {
        reload(section);
    }

    /** Replaces the whole set, so a removed key stops playing. */
    public void reload(ConfigurationSection section) {
        Map<String, Sound> read = new HashMap<>();
        if (section != null) {
            for (String key : section.getKeys(false)) {
                String[] parts = section.getString(key, "").trim().split("\\s+");
                if (parts[0].isEmpty()) continue;
                read.put(key, new Sound(parts[0], number(parts, 1), number(parts, 2)));
            }
        }
        sounds = read;
    }

    private static float number(String[] parts, int index) {
        try {
            return parts.length > index ? Float.parseFloat(parts[index]) : 1f;
        } catch (NumberFormatException invalid) {
            return 1f;
        }
    }

    /** Plays nothing for a key that is missing or empty. */
    public void play(Player player, String key) {
        Sound sound = sounds.get(key);
        if (sound != null) player.playSound(player, sound.name(), sound.volume(), sound.pitch());
    }
}
