// Stand-in for the PlaceholderAPI API (only what the plug-in calls); not the real PlaceholderAPI.
package me.clip.placeholderapi.expansion;

import java.util.Locale;
import org.bukkit.OfflinePlayer;
import standin.StandInPluginManager;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() { return false; }

    public String onRequest(OfflinePlayer player, String params) { return null; }

    /**
     * Only stores it by lower-cased identifier; PlaceholderAPI registers through its expansion
     * manager.
     */
    public boolean register() {
        return StandInPluginManager.expansions().putIfAbsent(getIdentifier().toLowerCase(Locale.ROOT), this) == null;
    }

    public boolean unregister() {
        return StandInPluginManager.expansions().remove(getIdentifier().toLowerCase(Locale.ROOT), this);
    }
}
