/*
 * Routes every currency command through two entry points that meet in run. onCommand reads the
 * first word as reload, list or a currency id, and passes the remaining words of an id to run. run
 * is also what a currency's own command calls through DynamicCommands.Handler, and it picks a
 * handler by the next word. Each handler checks its own permissions, resolves players through
 * plugin.lookup and parses amounts in the currency's smallest units, then leaves balance changes
 * to plugin.pay or plugin.adminChange. Tab completion follows the same split: onTabComplete
 * removes the id and defers to complete. The class keeps no state besides the plugin.
 */
package net.beltaza.currencies;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.beltaza.currencies.lib.platform.Players;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Every currency's commands, in one place.
 *
 * <p>The dispatch lives here in two shapes - the ordinary route with the currency id as the first
 * word, and the command a currency owns, where the currency is already chosen. Permissions are
 * checked inside the handlers.
 */
final class CurrencyCommands implements CommandExecutor, TabCompleter, DynamicCommands.Handler {

    private final CurrenciesPlugin plugin;

    CurrencyCommands(CurrenciesPlugin plugin) {
        this.plugin = plugin;
    }

    // ------------------------------------------------------------------ /currencies ...

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments the command lists currencies; the word is lower-cased with Locale.ROOT
        // so matching does not depend on the server's language.
        String sub = args.length == 0 ? "list" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "reload" -> {
                // allowed returns false when the sender lacks the permission, and the handler
                // stops there; every handler below follows this pattern.
                if (!plugin.allowed(sender, "skcurrencies.admin")) return true;
                plugin.reload(sender);
            }
            case "list" -> list(sender);
            // reload and list are matched first, so they take precedence over a currency id
            // spelled the same way.
            default -> {
                // The first word names a currency; the rest goes to that currency's handler.
                var currency = plugin.currency(sub);
                if (currency == null) {
                    plugin.message(sender, "unknown-currency", Map.of(
                            "input", args[0],
                            "list", String.join(", ", plugin.currencies().keySet())));
                    return true;
                }
                // The id word is dropped before dispatch: "/currencies gems pay Bob 5" reaches run
                // as ["pay", "Bob", "5"], exactly as "/gems pay Bob 5" would.
                run(currency.id, sender, label + " " + currency.id, Arrays.copyOfRange(args, 1, args.length));
            }
        }
        // Always true, so Bukkit never adds the plugin.yml usage line on top of the plugin's own
        // messages.
        return true;
    }

    private void list(CommandSender sender) {
        if (!plugin.allowed(sender, "skcurrencies.use")) return;
        if (plugin.currencies().isEmpty()) {
            plugin.message(sender, "list-empty", Map.of());
            return;
        }
        plugin.message(sender, "list-header", Map.of("count", String.valueOf(plugin.currencies().size())));
        // The console has no balance of its own, so values gets null and the balance placeholder
        // is then replaced with "-".
        var player = sender instanceof Player viewer ? viewer : null;
        for (var currency : plugin.currencies().values()) {
            var values = plugin.values(currency, player);
            if (player == null) values.put("balance", "-");
            plugin.message(sender, "list-line", values);
        }
    }

    // ------------------------------------------------------------------ a currency's own commands

    /** A currency's own command: the same sub-commands, with the currency already chosen. */
    @Override
    public void run(String id, CommandSender sender, String label, String[] args) {
        // The currency is looked up again by id, so an id that is not in the current set gets the
        // unknown-currency message rather than failing.
        var currency = plugin.currency(id);
        if (currency == null) {
            plugin.message(sender, "unknown-currency", Map.of(
                    "input", id,
                    "list", String.join(", ", plugin.currencies().keySet())));
            return;
        }
        var sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            // A bare command with no word shows the sender's own balance.
            case "", "bal", "balance" -> balance(currency, sender, args);
            case "pay" -> pay(currency, sender, args);
            case "top", "baltop" -> top(currency, sender, args);
            case "shop" -> shop(currency, sender);
            // The alias words reach admin unchanged; admin maps them to the names adminChange
            // expects.
            case "give", "add", "take", "remove", "set" -> admin(currency, sender, sub, args);
            case "help" -> usage(currency, sender);
            default -> {
                // A single word naming a known player is a balance lookup.
                if (args.length == 1 && plugin.lookup(args[0]) != null) {
                    balance(currency, sender, new String[]{"bal", args[0]});
                } else {
                    usage(currency, sender);
                }
            }
        }
    }

    private void usage(Currency currency, CommandSender sender) {
        plugin.message(sender, "usage", plugin.values(currency, null));
        // The admin usage lines appear only to senders who may use give, take and set on this
        // currency.
        if (plugin.isAdmin(sender, currency)) plugin.message(sender, "usage-admin", plugin.values(currency, null));
    }

    // ------------------------------------------------------------------ balance, pay

    private void balance(Currency currency, CommandSender sender, String[] args) {
        if (!plugin.allowed(sender, "skcurrencies.use")) return;
        // Without a name, players see their own balance; the console has none, so it gets the
        // usage text.
        if (args.length < 2) {
            if (sender instanceof Player player) {
                plugin.message(player, "balance", plugin.values(currency, player));
            } else {
                usage(currency, sender);
            }
            return;
        }
        // Viewing someone else's balance needs this permission in addition to skcurrencies.use.
        if (!plugin.allowed(sender, "skcurrencies.balance.others")) return;

        var target = plugin.lookup(args[1]);
        if (target == null) {
            plugin.message(sender, "unknown-player", values(currency, Map.of("player", args[1])));
            return;
        }
        long balance = plugin.store().balance(target.uuid(), currency);
        plugin.message(sender, "balance-other", values(currency, Map.of(
                "player", target.name(),
                "balance", currency.format(balance),
                "position", String.valueOf(plugin.store().position(target.uuid(), currency)))));
    }

    private void pay(Currency currency, CommandSender sender, String[] args) {
        // plugin.pay receives the sender as the payer, so only a player can pay.
        if (!(sender instanceof Player player)) {
            plugin.message(sender, "players-only", Map.of());
            return;
        }
        if (!plugin.allowed(player, "skcurrencies.pay")) return;

        // Expects ["pay", name, amount]; with fewer words only the pay usage is shown.
        if (args.length < 3) {
            plugin.message(player, "usage-pay", plugin.values(currency, player));
            return;
        }
        var target = plugin.lookup(args[1]);
        if (target == null) {
            plugin.refuse(player, "unknown-player", values(currency, Map.of("player", args[1])));
            return;
        }
        // The amount is parsed with the currency's decimals into smallest units. Both zero and an
        // unreadable value, which comes back below zero, are refused here; any further limits are
        // left to plugin.pay.
        long amount = currency.parse(args[2]);
        if (amount <= 0) {
            plugin.refuse(player, "invalid-amount", values(currency, Map.of("input", args[2])));
            return;
        }
        plugin.pay(player, currency, target, amount);
    }

    // ------------------------------------------------------------------ top

    private void top(Currency currency, CommandSender sender, String[] args) {
        if (!plugin.allowed(sender, "skcurrencies.use")) return;
        var ranks = plugin.store().top(currency);
        if (ranks.isEmpty()) {
            plugin.message(sender, "top-empty", plugin.values(currency, null));
            return;
        }
        int perPage = plugin.topPerPage();
        // Ceiling division: 25 ranks at 10 per page gives (25 + 9) / 10 = 3 pages. topPerPage must
        // be above zero, or this line divides by zero.
        int pages = Math.max(1, (ranks.size() + perPage - 1) / perPage);
        int requested = 1;
        if (args.length > 1) {
            try { requested = Integer.parseInt(args[1]); }
            catch (NumberFormatException ignored) { /* a page that is not a number is page 1 */ }
        }
        // The requested page is clamped into range: "0" or "-2" becomes page 1, and "99" with 3
        // pages becomes page 3.
        int page = Math.max(1, Math.min(pages, requested));

        plugin.message(sender, "top-header",
                values(currency, Map.of("page", String.valueOf(page), "pages", String.valueOf(pages))));
        // Page 2 at 10 per page covers indexes 10 to 19, shown as positions 11 to 20. The last
        // page stops at the end of the list.
        for (int i = (page - 1) * perPage; i < Math.min(ranks.size(), page * perPage); i++) {
            var rank = ranks.get(i);
            plugin.message(sender, "top-line", values(currency, Map.of(
                    "position", String.valueOf(i + 1),
                    "player", rank.name(),
                    "amount", currency.format(rank.amount()))));
        }

        // Where the asker's own balance puts them.
        if (sender instanceof Player player) {
            // Only a position above zero is reported; any other value is taken to mean the player
            // is not ranked.
            int position = plugin.store().position(player.getUniqueId(), currency);
            if (position > 0) {
                plugin.message(sender, "top-own", values(currency, Map.of("position", String.valueOf(position))));
            }
        }
    }

    // ------------------------------------------------------------------ the shop

    private void shop(Currency currency, CommandSender sender) {
        if (!(sender instanceof Player player)) {
            plugin.message(sender, "players-only", Map.of());
            return;
        }
        if (!plugin.allowed(player, "skcurrencies.shop")) return;
        // An enabled shop whose items were all left out while loading counts as no shop.
        if (!currency.shopEnabled || currency.shop.isEmpty()) {
            // Refused, not ignored: having no shop is told apart from a command that does nothing.
            plugin.refuse(player, "shop-disabled", plugin.values(currency, player));
            return;
        }
        new ShopMenu(player, plugin, currency).open();
    }

    // ------------------------------------------------------------------ admin: give, take, set

    private void admin(Currency currency, CommandSender sender, String op, String[] args) {
        if (!plugin.isAdmin(sender, currency)) {
            plugin.message(sender, "no-permission", Map.of());
            return;
        }
        if (args.length < 3) {
            plugin.message(sender, "usage-admin", plugin.values(currency, null));
            return;
        }
        var target = plugin.lookup(args[1]);
        if (target == null) {
            plugin.message(sender, "unknown-player", values(currency, Map.of("player", args[1])));
            return;
        }
        long amount = currency.parse(args[2]);
        // Only set accepts zero, so a balance can be emptied. give or take of zero is refused, and
        // so is any negative, unreadable amount.
        boolean zeroAllowed = amount == 0 && op.equals("set"); // set may empty a balance
        if (amount < 0 || (amount == 0 && !zeroAllowed)) {
            plugin.message(sender, "invalid-amount", values(currency, Map.of("input", args[2])));
            return;
        }

        // -s as the fourth word asks for a silent change.
        boolean silent = args.length > 3 && args[3].equalsIgnoreCase("-s");

        // add and remove are folded into give and take, so adminChange only ever sees give, take
        // or set.
        plugin.adminChange(sender, currency, target, switch (op) {
            case "add" -> "give";
            case "remove" -> "take";
            default -> op;
        }, amount, silent);
    }

    /**
     * The extra entries are copied over the currency's base values, so a key such as player
     * overrides any base value of the same name.
     */
    private Map<String, String> values(Currency currency, Map<String, String> extra) {
        var map = plugin.values(currency, null);
        map.putAll(extra);
        return map;
    }

    // ------------------------------------------------------------------ tab completion

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // For the first word this offers the currency ids and list, plus reload when the sender
        // holds the admin permission.
        if (args.length == 1) {
            var words = new ArrayList<String>(plugin.currencies().keySet());
            words.add("list");
            if (sender.hasPermission("skcurrencies.admin")) words.add("reload");
            return filter(words, args[0]);
        }

        var currency = plugin.currency(args[0].toLowerCase(Locale.ROOT));
        if (currency == null) return List.of();
        return complete(currency.id, sender, Arrays.copyOfRange(args, 1, args.length));
    }

    /** A currency's own command: the same words, dispatched directly instead of after an id. */
    @Override
    public List<String> complete(String id, CommandSender sender, String[] args) {
        // args: what comes after the currency's own command
        var currency = plugin.currency(id);
        // With nothing typed after the currency, nothing is offered.
        if (currency == null || args.length == 0) return List.of();

        if (args.length == 1) {
            // bal and top are always offered. pay, shop and the admin words appear only when the
            // currency and the sender's permissions allow them, in line with the checks the
            // handlers make.
            var words = new ArrayList<>(List.of("bal", "top"));
            if (currency.payEnabled && sender.hasPermission("skcurrencies.pay")) words.add("pay");
            if (currency.shopEnabled && !currency.shop.isEmpty() && sender.hasPermission("skcurrencies.shop")) words.add("shop");
            if (plugin.isAdmin(sender, currency)) words.addAll(List.of("give", "take", "set"));
            return filter(words, args[0]);
        }

        var sub = args[0].toLowerCase(Locale.ROOT);
        // For these sub-commands the second word is a player name, so names from
        // Players.visibleNames are offered.
        if (args.length == 2 && List.of("bal", "balance", "pay", "give", "add", "take", "remove", "set").contains(sub)) {
            return filter(Players.visibleNames(sender), args[1]);
        }
        // The fourth word can only be the -s silent flag, and it is suggested only to admins.
        if (args.length == 4 && List.of("give", "add", "take", "remove", "set").contains(sub)
                && plugin.isAdmin(sender, currency)) {
            return filter(List.of("-s"), args[3]);
        }
        return List.of();
    }

    /**
     * Matching is a case-insensitive prefix test that keeps each option's own spelling; an empty
     * prefix keeps every option.
     */
    private static List<String> filter(List<String> options, String prefix) {
        var typed = prefix.toLowerCase(Locale.ROOT);
        var matches = new ArrayList<String>();
        for (var option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(typed)) matches.add(option);
        }
        return matches;
    }
}
