package net.beltaza.currencies;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import net.beltaza.currencies.lib.text.Text;

import org.bukkit.configuration.ConfigurationSection;

/**
 * One entry from currencies.yml, read and validated.
 *
 * <p>Each currency keeps its own number of decimals, so an amount is only ever meaningful next to
 * the currency it belongs to.
 */
final class Currency {

    // ------------------------------------------------------------------ the shop

    /**
     * A shop entry as the menu shows it - a named type rather than a {@code Map<String, Object>},
     * so pulling the values back out is {@code entry.commands()} instead of a cast and a string key.
     */
    record ShopEntry(String key, int slot, String material, String name, List<String> lore,
                     long price, List<String> commands, String permission, String ownedPermission,
                     boolean glow) {}

    // ------------------------------------------------------------------ the fields

    static final Pattern ID = Pattern.compile("[a-z0-9-]{1,32}");
    /** What can be registered as a command or alias - anything with a space or '/' makes no sense here. */
    private static final Pattern COMMAND = Pattern.compile("[\\p{L}\\p{N}_.\\-]+");

    final String id;
    final String name;
    final String singular;
    final String symbol;
    final String color;
    final String format;
    final int decimals;
    final long scale;
    final long startingBalance;
    /**
     * The command this currency owns, or empty when there is none.
     *
     * <p>Lower-case and without the {@code /}. Every currency also answers to {@code /currencies
     * <id>}.
     */
    final String command;
    /** Extra short names. Never includes {@link #command}. */
    final List<String> aliases;

    final boolean payEnabled;
    final long payMinimum;
    final long payMaximum;
    final double taxPercent;

    final boolean shopEnabled;
    final String shopTitle;
    /** Shop entries by their key in currencies.yml, in the order they are written there. */
    final Map<String, ShopEntry> shop;

    /**
     * Never fails: a part that cannot be used is left out or replaced by a default, usually with a
     * warning.
     */
    private Currency(String id, ConfigurationSection section, Logger log) {
        this.id = id;
        this.name = section.getString("name", id);
        this.singular = section.getString("singular", this.name);
        this.symbol = section.getString("symbol", "");
        this.color = section.getString("color", "&f");
        this.format = section.getString("format", "%color%%amount% %symbol%");

        // Clamped to 0..4 decimals, so decimals: 7 reads as 4 and decimals: -1 reads as 0.
        this.decimals = Math.max(0, Math.min(4, section.getInt("decimals", 0)));
        this.scale = Amounts.scale(decimals);
        // Any result below zero ends as 0, so a new account never starts in debt.
        this.startingBalance = Math.max(0, Amounts.parse(String.valueOf(section.get("starting-balance", "0")), decimals));

        // Lower-case, with any leading '/' taken off; a name that cannot be a command leaves none.
        var rawCommand = section.getString("command", id);
        var commandName = (rawCommand == null ? "" : rawCommand)
                .trim().toLowerCase(Locale.ROOT);
        while (commandName.startsWith("/")) commandName = commandName.substring(1);
        // Only a non-empty name is checked, so 'command: ""' quietly means no own command and
        // gives no warning.
        if (!commandName.isEmpty() && !COMMAND.matcher(commandName).matches()) {
            log.warning("currencies.yml " + id + ".command '" + commandName
                    + "' is not a usable command name - only /currencies " + id + " works for it.");
            commandName = "";
        }
        this.command = commandName;

        var aliases = new ArrayList<String>();
        for (var alias : section.getStringList("aliases")) {
            var clean = (alias == null ? "" : alias).trim().toLowerCase(Locale.ROOT);
            while (clean.startsWith("/")) clean = clean.substring(1);
            // Aliases that are empty, not command-like, equal to the command or already listed are
            // dropped without a warning; the order of the rest is kept.
            if (clean.isEmpty() || !COMMAND.matcher(clean).matches() || clean.equals(commandName)
                    || aliases.contains(clean)) continue;
            aliases.add(clean);
        }
        this.aliases = Collections.unmodifiableList(aliases);

        this.payEnabled = section.getBoolean("pay.enabled", true);
        // At least one smallest unit, so a payment of 0 is never allowed.
        this.payMinimum = Math.max(1, Amounts.parse(String.valueOf(section.get("pay.minimum", "0")), decimals));
        // Never below 0.
        this.payMaximum = Math.max(0, Amounts.parse(String.valueOf(section.get("pay.maximum", "0")), decimals));
        var tax = section.getDouble("pay.tax-percent", 0);
        // Clamped to 0..100, and NaN or infinity count as no tax; 150 reads as 100.
        this.taxPercent = Double.isFinite(tax) ? Math.max(0, Math.min(100, tax)) : 0;

        this.shopEnabled = section.getBoolean("shop.enabled", false);
        this.shopTitle = section.getString("shop.title", "");

        var items = new LinkedHashMap<String, ShopEntry>();
        // Without a 'shop.items' section the shop is simply empty.
        var shopItems = section.getConfigurationSection("shop.items");
        if (shopItems != null) {
            // A slot picked twice: the later item is left out and the clash is reported, instead
            // of one of them silently vanishing.
            var taken = new HashMap<Integer, String>();
            for (var key : shopItems.getKeys(false)) {
                var item = shopItems.getConfigurationSection(key);
                if (item == null) continue;
                // A missing slot defaults to -1, so it lands in the 'no slot' branch instead of on
                // slot 0.
                int slot = item.getInt("slot", -1);
                if (slot < 0) { log.warning("currencies.yml " + id + ".shop.items." + key + " has no slot - left out."); continue; }
                if (taken.containsKey(slot)) {
                    log.warning("currencies.yml " + id + ".shop.items." + key + " sits on slot " + slot
                            + " like " + taken.get(slot) + " - left out, give it a slot of its own.");
                    continue;
                }
                long price = Amounts.parse(String.valueOf(item.get("price", "0")), decimals);
                if (price < 0) {
                    // A price that could not be read must not turn into a free item.
                    log.warning("currencies.yml " + id + ".shop.items." + key + ": price '"
                            + item.get("price") + "' is not a number - left out rather than given away.");
                    continue;
                }
                // Several commands at once or a single one - accept both.
                var commands = new ArrayList<>(item.getStringList("commands"));
                // The 'commands' list wins, and a single 'command' is read only when that list is
                // empty.
                if (commands.isEmpty() && item.isString("command")) commands.add(item.getString("command"));
                if (commands.isEmpty()) {
                    // Priced and sellable while giving nothing - worth a line rather than a quiet drop.
                    log.warning("currencies.yml " + id + ".shop.items." + key + " has no commands"
                            + " - buying it would take " + name + " for nothing. Left out.");
                    continue;
                }
                // A slot is only marked taken once its item has passed every check, so a left-out
                // item never blocks a later item from that slot.
                taken.put(slot, key);
                items.put(key, new ShopEntry(key, slot,
                        item.getString("material", "PAPER"),
                        item.getString("name", key),
                        List.copyOf(item.getStringList("lore")),
                        price,
                        List.copyOf(commands),
                        item.getString("permission", ""),
                        item.getString("owned-permission", ""),
                        item.getBoolean("glow", false)));
            }
        }
        // Unmodifiable, and the LinkedHashMap keeps the file's order for the menu.
        this.shop = Collections.unmodifiableMap(items);
    }

    /** The currency for a section of currencies.yml, or null when its id is unusable. */
    static Currency read(String id, ConfigurationSection section, Logger log) {
        // Checked before construction, so no Currency ever exists with an id outside the pattern
        // or equal to 'name'.
        if (!ID.matcher(id).matches() || id.equals("name")) {
            // 'name' is refused as well as anything outside the id pattern.
            log.warning("currencies.yml: '" + id + "' is not a usable id (lower-case letters, "
                    + "digits and '-' only, no '_', not 'name') - this currency is left out.");
            return null;
        }
        return new Currency(id, section, log);
    }

    // ------------------------------------------------------------------ formatting

    /** The amount in this currency, dressed by its format and in the name that fits the number. */
    String format(long units) {
        return Text.apply(format, Map.of(
                "amount", Amounts.exact(units, decimals),
                "symbol", symbol,
                "color", color,
                "name", units == scale ? singular : name,
                "singular", singular));
    }

    String exact(long units) { return Amounts.exact(units, decimals); }

    String plain(long units) { return Amounts.plain(units, decimals); }

    String shortForm(long units) { return Amounts.shortForm(units, decimals); }

    long parse(String input) { return Amounts.parse(input, decimals); }

    /** The command plus its aliases. */
    List<String> commandNames() {
        var all = new ArrayList<String>();
        // Without an own command this holds only the aliases; the list is new on each call, so
        // callers may change it.
        if (!command.isEmpty()) all.add(command);
        all.addAll(aliases);
        return all;
    }

    /** The placeholder values every message about this currency wants. */
    Map<String, String> values() {
        var map = new HashMap<String, String>();
        map.put("currency", name);
        map.put("singular", singular);
        map.put("symbol", symbol);
        map.put("color", color);
        map.put("id", id);
        // Falls back to the route every currency has, so messages always show a command that
        // works.
        map.put("command", command.isEmpty() ? "currencies " + id : command);
        return map;
    }

}
