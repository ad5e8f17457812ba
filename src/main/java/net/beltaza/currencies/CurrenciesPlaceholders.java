/*
 * Resolves PlaceholderAPI placeholders under the skcurrencies identifier. Each request is split at
 * its first underscore into a currency id and a key. Currency-wide keys such as name or symbol are
 * answered without a player, and top_<rank>_<field> reads the store's ranking. The remaining keys
 * read the requesting player's balance. An unknown currency or key yields null.
 */
package net.beltaza.currencies;

import java.util.List;
import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.beltaza.currencies.lib.text.Text;

import org.bukkit.OfflinePlayer;

final class CurrenciesPlaceholders extends PlaceholderExpansion {
    private final CurrenciesPlugin plugin;

    private CurrenciesPlaceholders(CurrenciesPlugin plugin) { this.plugin = plugin; }

    static boolean register(CurrenciesPlugin plugin) { return new CurrenciesPlaceholders(plugin).register(); }

    @Override
    public String getIdentifier() { return "skcurrencies"; }

    @Override
    public String getAuthor() { return "Example Developer"; }

    @Override
    public String getVersion() { return plugin.getDescription().getVersion(); }

    /**
     * Keeps the expansion registered when PlaceholderAPI reloads.
     */
    @Override
    public boolean persist() { return true; }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        if (params == null || params.isEmpty()) return null;
        // "Gems_top_3_name" becomes currency "gems" and key "top_3_name". A bare "gems" gives an
        // empty key, which returns the balance.
        params = params.toLowerCase(Locale.ROOT);
        int separator = params.indexOf('_');
        String currencyId = separator < 0 ? params : params.substring(0, separator);
        String key = separator < 0 ? "" : params.substring(separator + 1);
        Currency currency = plugin.currency(currencyId);
        if (currency == null) return null;
        switch (key) {
            case "name" -> { return currency.name; }
            case "singular" -> { return currency.singular; }
            case "symbol" -> { return currency.symbol; }
            case "color" -> { return Text.chat(currency.color); }
        }
        if (key.startsWith("top_")) return top(currency, key.substring(4));
        // Balance keys need a player; without one an empty string is returned instead of null.
        if (player == null) return "";
        long units = plugin.store().balance(player.getUniqueId(), currency);
        return switch (key) {
            case "", "balance", "amount" -> currency.exact(units);
            case "short" -> currency.shortForm(units);
            case "formatted" -> Text.chat(currency.format(units));
            case "raw" -> currency.plain(units);
            case "position" -> String.valueOf(plugin.store().position(player.getUniqueId(), currency));
            default -> null;
        };
    }

    private String top(Currency currency, String value) {
        int separator = value.indexOf('_');
        // Rejects a value with no underscore, or one that starts with it such as "_name".
        if (separator <= 0) return null;
        int rank;
        try {
            rank = Integer.parseInt(value.substring(0, separator));
        } catch (NumberFormatException invalid) {
            return null;
        }
        String key = value.substring(separator + 1);
        List<CurrencyStore.Rank> top = plugin.store().top(currency);
        // Ranks are 1-based. A rank outside the list gives the configured empty name for name, "0"
        // for raw, and an empty string for other fields.
        if (rank < 1 || rank > top.size()) return key.equals("name") ? plugin.setting("placeholders.empty-name", "-")
                : key.equals("raw") ? "0" : "";
        CurrencyStore.Rank entry = top.get(rank - 1);
        return switch (key) {
            case "name" -> entry.name();
            case "amount" -> currency.exact(entry.amount());
            case "short" -> currency.shortForm(entry.amount());
            case "formatted" -> Text.chat(currency.format(entry.amount()));
            case "raw" -> currency.plain(entry.amount());
            default -> null;
        };
    }

}
