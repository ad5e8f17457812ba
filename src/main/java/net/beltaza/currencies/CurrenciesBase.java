/*
 * Runs the plugin lifecycle. onEnable loads settings.yml, then runs the subclass start and, if it
 * succeeds, Startup.melde. Any exception from start logs the settings path and disables the
 * plugin. onDisable only delegates to stop. message sends texts from the messages section with the
 * prefix added and placeholders filled in.
 */
package net.beltaza.currencies;

import java.util.Map;

import net.beltaza.currencies.lib.SKModule;
import net.beltaza.currencies.lib.config.ConfigFile;
import net.beltaza.currencies.lib.platform.Startup;
import net.beltaza.currencies.lib.text.Text;

import org.bukkit.command.CommandSender;

public abstract class CurrenciesBase extends SKModule {
    private ConfigFile config;

    protected abstract void start() throws Exception;

    protected void stop() { }

    @Override
    public final void onEnable() {
        // The config is loaded before start so subclasses can read config() during startup.
        config = new ConfigFile(this, "settings.yml").load(true);
        try {
            start();
            Startup.melde(this);
        } catch (Exception exception) {
            getLogger().severe("Startup failed - check plugins/" + getName() + "/" + config.realPath()
                    + " and currencies.yml");
            exception.printStackTrace();
            disableSelf();
        }
    }

    @Override
    public final void onDisable() {
        stop();
    }

    protected ConfigFile config() {
        return config;
    }

    protected void reloadConfigFile() {
        config.load(true);
    }

    public void message(CommandSender sender, String key, Map<String, String> placeholders) {
        String text = config.yaml().getString("messages." + key, "");
        // A missing or empty message key sends nothing.
        if (text == null || text.isEmpty()) return;
        sender.sendMessage(Text.chat(Text.apply(config.yaml().getString("prefix", "") + text, placeholders)));
    }
}
