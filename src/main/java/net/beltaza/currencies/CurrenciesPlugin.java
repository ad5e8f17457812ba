/*
 * Runs a currency plugin: at start it reads the currency definitions from currencies.yml, opens
 * storage, wraps it in a CurrencyStore that saves through one writer thread, and then registers
 * listeners, the /currencies command, per-currency commands and two repeating timers. Player
 * actions go through pay, adminChange and buy, and each of these checks its rules, changes
 * balances in the store, saves, and then messages the players involved. The currencies map is
 * swapped as a whole on reload, while lastPay and justBought hold per-player state across calls
 * until forget clears it. On stop, timers are cancelled and the writer is drained before a final
 * save, flush and close.
 */
package net.beltaza.currencies;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.beltaza.currencies.lib.config.ConfigFile;
import net.beltaza.currencies.lib.gui.Menu;
import net.beltaza.currencies.lib.gui.MenuListener;
import net.beltaza.currencies.lib.gui.Menus;
import net.beltaza.currencies.lib.platform.Scheduler;
import net.beltaza.currencies.lib.sound.Sounds;
import net.beltaza.currencies.lib.storage.Storage;
import net.beltaza.currencies.lib.storage.StorageFactory;
import net.beltaza.currencies.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * The Currencies plugin - any number of balances, each an {@link Currency} read from
 * `currencies.yml`.
 */
public final class CurrenciesPlugin extends CurrenciesBase {

  /** One writer thread for all saves. */
  private final ExecutorService writer =
      Executors.newSingleThreadExecutor(r -> new Thread(r, "SKCurrencies-Save"));

  /**
   * Opened in start and flushed then closed in stop, after the store's final save.
   */
  private Storage storage;
  /**
   * All pay, admin and shop balance changes go through this store, and it also answers balance,
   * ranking and name lookups.
   */
  private CurrencyStore store;
  /**
   * Keyed by currency id in file order, and replaced as a whole on reload, so readers see either
   * the old map or the new one. It stays an empty immutable map until start fills it.
   */
  private volatile Map<String, Currency> currencies = Map.of();

  private volatile MenuFile shopMenu;
  private Sounds sounds;
  private CurrencyCommands commands;
  /**
   * Holds the per-currency command names registered at start; reload compares against these and
   * cannot change them.
   */
  private DynamicCommands dynamic;
  private Scheduler.Task saveTask;
  private Scheduler.Task topTask;

  /**
   * Key is "<player uuid>/<currency id>" and the value is the millisecond time of that player's
   * last successful payment in that currency.
   */
  private final Map<String, Long> lastPay = new ConcurrentHashMap<>();
  /**
   * Owned-permission marks a player bought in this session, so ownership counts before the
   * permission itself applies; a mark is dropped on refund, when the permission appears, or on
   * forget.
   */
  private final Map<UUID, Set<String>> justBought = new ConcurrentHashMap<>();

  private volatile long payCooldownMillis;
  private volatile boolean payRequireOnline;
  private volatile int topSize;
  private volatile int topPerPage;

  @Override
  protected void start() {
    // Settings are read first because topSize is needed by the rebuildTop call below.
    applySettings();
    sounds = new Sounds(config().yaml().getConfigurationSection("sounds"));
    MenuListener.useSounds(this, sounds);
    shopMenu = new MenuFile(this, "menu-shop.yml");

    // The map must exist before store.load, which receives it.
    currencies = readCurrencies();
    storage = StorageFactory.baue(this, config().yaml().getConfigurationSection("storage"));
    store = new CurrencyStore(this, storage, writer);
    store.load(currencies);

    // Remember the names of players who are already online.
    for (Player player : Bukkit.getOnlinePlayers()) {
      // Records the names of online players so the store can name their accounts.
      store.remember(player.getUniqueId(), player.getName());
    }
    // Builds the ranking once here; startTimers repeats this on its own interval.
    store.rebuildTop(topSize);

    getServer().getPluginManager().registerEvents(new MenuListener(this), this);
    getServer().getPluginManager().registerEvents(new CurrenciesListener(this), this);

    commands = new CurrencyCommands(this);
    PluginCommand command = getCommand("currencies");
    if (command == null) {
      // Throwing here stops startup when plugin.yml lacks the command.
      throw new IllegalStateException("Command /currencies is missing from plugin.yml.");
    }
    command.setExecutor(commands);
    command.setTabCompleter(commands);
    // Per-currency command names come from commandNames, which has already dropped reserved and
    // duplicate names.
    dynamic = new DynamicCommands(this, commands, commandNames(currencies));
    dynamic.registerAfterStartup();

    // The placeholder expansion is only attempted when PlaceholderAPI is loaded.
    if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
      if (CurrenciesPlaceholders.register(this)) {
        getLogger().info("PlaceholderAPI hooked: %skcurrencies_<currency>...% is available.");
      } else {
        getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
      }
    }

    // Timers are started last, once the store they call is ready.
    startTimers();
    getLogger().info("Currencies: " + String.join(", ", currencies.keySet())
        + " - " + store.size() + " account(s)" + (Scheduler.folia() ? " (Folia)" : "") + ".");
  }

  @Override
  protected void stop() {
    try {
      // Closes only menus owned by this plugin, and a failure is logged at fine level so the rest
      // of shutdown still runs.
      Menus.closeAll(this, holder -> holder instanceof Menu menu && menu.isOwnedBy(this));
    } catch (RuntimeException swallowed) {
      getLogger().fine("Could not close menus: " + swallowed);
    }
    // Timers are cancelled before the writer is shut down, so no periodic save is queued after
    // that.
    stopTimers();
    if (dynamic != null) {
      dynamic.unregister();
    }

    // After shutdown the writer takes no new tasks; queued saves get up to 10 seconds to finish
    // before the final save below.
    writer.shutdown();
    try {
      if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
        getLogger().warning("A pending save did not finish within 10s.");
      }
    } catch (InterruptedException interrupted) {
      // Restores the interrupt flag and carries on with the final save.
      Thread.currentThread().interrupt();
    }
    if (store != null) {
      // This save follows the wait on the writer above, making it the last write before storage is
      // flushed and closed.
      store.save(true, true);
    }
    if (storage != null) {
      storage.flush();
      storage.close();
    }
    HandlerList.unregisterAll(this);
  }

  private void startTimers() {
    // Cancelling first keeps reload from leaving duplicate timers running.
    stopTimers();
    // Seconds are clamped to at least 30 and multiplied by 20 ticks per second: 300 gives 6000
    // ticks, and 10 is raised to 30, giving 600.
    long saveTicks = Math.max(30, config().yaml().getInt("data.save-interval-seconds", 300)) * 20L;
    saveTask = Scheduler.timer(this, () -> store.save(false, false), saveTicks, saveTicks);
    // The ranking refresh is clamped to at least 10 seconds, so the default of 60 gives 1200
    // ticks.
    long topTicks = Math.max(10, config().yaml().getInt("top.refresh-seconds", 60)) * 20L;
    topTask = Scheduler.timer(this, () -> store.rebuildTop(topSize), topTicks, topTicks);
  }

  private void stopTimers() {
    if (saveTask != null) {
      saveTask.cancel();
      saveTask = null;
    }
    if (topTask != null) {
      topTask.cancel();
      topTask = null;
    }
  }

  /** Reads the shared settings into fields. */
  private void applySettings() {
    YamlConfiguration yaml = config().yaml();
    // A negative cooldown becomes 0, which turns the check off in pay; the default of 3 gives 3000
    // ms.
    payCooldownMillis = Math.max(0, yaml.getLong("pay.cooldown-seconds", 3)) * 1000;
    payRequireOnline = yaml.getBoolean("pay.require-online", false);
    // topSize is at least 1, and topPerPage is kept within 1 to 50, so 80 becomes 50 and 0 becomes
    // 1.
    topSize = Math.max(1, yaml.getInt("top.size", 100));
    topPerPage = Math.max(1, Math.min(50, yaml.getInt("top.per-page", 10)));
  }

  void reload(CommandSender sender) {
    // Reload every file it owns.
    reloadConfigFile();
    applySettings();
    // Reuses the existing Sounds instance, which start created, so reload must only run after
    // start.
    sounds.reload(config().yaml().getConfigurationSection("sounds"));
    shopMenu = new MenuFile(this, "menu-shop.yml");
    // The new definitions are read before anything is switched over, so open menus, the store and
    // the field all change in one sequence.
    Map<String, Currency> read = readCurrencies();

    // Open plugin menus are closed before the store and the map move to the new currencies.
    Menus.closeAll(this, holder -> holder instanceof Menu menu && menu.isOwnedBy(this));
    // The store is switched before the field, and rebuildTop and save then run against the new
    // set.
    store.useCurrencies(read);
    currencies = read;
    store.rebuildTop(topSize);
    store.save(true, false);
    // Restarts both timers so changed intervals take effect.
    startTimers();

    message(sender, "reloaded", Map.of(
        "count", String.valueOf(read.size()), "list", String.join(", ", read.keySet())));

    // Changed command names only take effect after a restart.
    Map<String, String> asked = commandNames(read);
    // Compares the names now wanted with those registered at start. On any difference the message
    // lists every wanted command, not only the changed ones.
    if (!asked.equals(dynamic.requested())) {
      List<String> restart = new ArrayList<>();
      asked.keySet().forEach(name -> restart.add("/" + name));
      message(sender, "reload-restart", Map.of("commands", String.join(", ", restart)));
    }
  }

  private Map<String, Currency> readCurrencies() {
    // Copy the default in the server's language, falling back to EN.
    File file = new File(getDataFolder(), "currencies.yml");
    // The default is copied only when the file is absent, so an existing file is never
    // overwritten.
    if (!file.exists()) {
      String resource = "lang/" + ConfigFile.language(this) + "/currencies.yml";
      // A language without a bundled file falls back to the EN resource.
      if (getClass().getClassLoader().getResource(resource) == null) {
        resource = "lang/EN/currencies.yml";
      }
      try (InputStream in = getResource(resource)) {
        // With no resource nothing is written, and the load below then finds no section.
        if (in != null) {
          getDataFolder().mkdirs();
          Files.copy(in, file.toPath());
        }
      } catch (IOException e) {
        getLogger().warning("Could not create currencies.yml: " + e);
      }
    }

    ConfigurationSection root = ConfigFile.shared(this, "currencies.yml").load(false)
        .yaml().getConfigurationSection("currencies");
    Map<String, Currency> result = new LinkedHashMap<>();
    // A missing section yields an empty map, and the plugin runs with no currencies.
    if (root == null) {
      getLogger().warning("currencies.yml has no `currencies:` section - there are no currencies.");
      return result;
    }
    for (String id : root.getKeys(false)) {
      ConfigurationSection section = root.getConfigurationSection(id);
      // Scalar entries under currencies are skipped, and so are those for which Currency.read
      // returns null.
      if (section == null) {
        continue;
      }
      Currency currency = Currency.read(id, section, getLogger());
      if (currency != null) {
        // Keyed by currency.id; a repeated id replaces the earlier value but keeps its original
        // place in the LinkedHashMap.
        result.put(currency.id, currency);
      }
    }
    return result;
  }

  /**
   * Command -> owning currency. The plugin's own names are skipped, and the first currency keeps a
   * name wanted twice.
   */
  private Map<String, String> commandNames(Map<String, Currency> set) {
    Map<String, String> names = new LinkedHashMap<>();
    for (Currency currency : set.values()) {
      for (String raw : currency.commandNames()) {
        // These names are reserved for the plugin's own command and are never handed to a
        // currency.
        if (raw.equals("currencies") || raw.equals("skcurrencies")
            || raw.equals("currency")) {
          getLogger().warning("currencies.yml " + currency.id + ": /" + raw
              + " belongs to this plugin itself - skipped.");
          continue;
        }
        // putIfAbsent keeps the first claimant. If gold and gems both list "coins", coins maps to
        // gold and a warning is logged, while a currency listing a name twice logs nothing.
        String taken = names.putIfAbsent(raw, currency.id);
        if (taken != null && !taken.equals(currency.id)) {
          getLogger().warning("currencies.yml: /" + raw + " is wanted by " + taken + " and "
              + currency.id + " - " + taken + " keeps it.");
        }
      }
    }
    return names;
  }

  // ---- accessors ----

  CurrencyStore store() {
    return store;
  }

  Map<String, Currency> currencies() {
    return currencies;
  }

  Currency currency(String id) {
    // The guard avoids get(null), which the initial Map.of() rejects with an exception.
    return id == null ? null : currencies.get(id);
  }

  MenuFile shopMenu() {
    return shopMenu;
  }

  int topPerPage() {
    return topPerPage;
  }

  int topSize() {
    return topSize;
  }

  /** A config string, or {@code fallback} when it is missing. */
  String setting(String path, String fallback) {
    String value = config().yaml().getString(path, fallback);
    // The second check also covers a null returned for a key present with no value.
    return value == null ? fallback : value;
  }

  // ---- shared rules ----

  /** Checks a permission and tells the sender when it is missing. */
  boolean allowed(CommandSender sender, String permission) {
    if (sender.hasPermission(permission)) {
      return true;
    }
    message(sender, "no-permission", Map.of());
    return false;
  }

  /** {@code skcurrencies.admin} or the per-currency admin node. */
  boolean isAdmin(CommandSender sender, Currency currency) {
    // Either the global admin node or the one for this currency, for example
    // skcurrencies.admin.gold, is enough.
    return sender.hasPermission("skcurrencies.admin")
        || sender.hasPermission("skcurrencies.admin." + currency.id);
  }

  /** The placeholder values a message needs for one currency, seen by {@code viewer}. */
  Map<String, String> values(Currency currency, Player viewer) {
    // Starts from the currency's own placeholders and adds the viewer's balance, exact balance and
    // rank. Callers such as pay then put more entries into the same map.
    Map<String, String> map = currency.values();
    if (viewer != null) {
      long balance = store.balance(viewer.getUniqueId(), currency);
      map.put("viewer", viewer.getName());
      map.put("balance", currency.format(balance));
      map.put("balance_plain", currency.exact(balance));
      int place = store.position(viewer.getUniqueId(), currency);
      // A rank of 0 or less shows as "-".
      map.put("position", place > 0 ? String.valueOf(place) : "-");
    }
    return map;
  }

  void refuse(CommandSender sender, String message, Map<String, String> placeholders) {
    message(sender, message, placeholders);
    if (sender instanceof Player player) {
      // The error sound is only played for players; the console only gets the message.
      sounds.play(player, "error");
    }
  }

  void tell(Player player, String message, Map<String, String> placeholders, String sound) {
    // Message and sound run through Scheduler.atEntity for this player.
    Scheduler.atEntity(this, player, () -> {
      message(player, message, placeholders);
      if (sound != null) {
        sounds.play(player, sound);
      }
    });
  }

  // ---- pay ----

  /** A player a pay or admin change is for, and whether they are online. */
  record Target(UUID uuid, String name, boolean online) {}

  /** An online player by exact name, or the known account of that name. */
  Target lookup(String name) {
    if (name == null || name.isEmpty()) {
      return null;
    }
    // An exact online name wins. Otherwise the stored name lookup is used, and whether that player
    // is online is checked again by UUID.
    Player online = Bukkit.getPlayerExact(name);
    if (online != null) {
      return new Target(online.getUniqueId(), online.getName(), true);
    }
    UUID known = store.findByName(name);
    if (known != null) {
      Player player = Bukkit.getPlayer(known);
      return new Target(known, store.name(known), player != null);
    }
    return null;
  }

  /** Move balance from a player to a target, minus tax. Every refusal is told. */
  boolean pay(Player from, Currency currency, Target to, long amount) {
    // Checks run in a fixed order, ending on the first refusal: disabled, self, offline, minimum,
    // maximum, cooldown, then the balance inside transfer.
    Map<String, String> placeholders = values(currency, from);
    if (!currency.payEnabled) {
      refuse(from, "pay-disabled", placeholders);
      return false;
    }
    if (to.uuid().equals(from.getUniqueId())) {
      refuse(from, "pay-self", placeholders);
      return false;
    }
    if (payRequireOnline && !to.online()) {
      placeholders.put("player", to.name());
      refuse(from, "pay-offline", placeholders);
      return false;
    }
    if (amount < currency.payMinimum) {
      placeholders.put("minimum", currency.format(currency.payMinimum));
      refuse(from, "pay-too-low", placeholders);
      return false;
    }
    // A maximum of 0 or less means there is no upper limit.
    if (currency.payMaximum > 0 && amount > currency.payMaximum) {
      placeholders.put("maximum", currency.format(currency.payMaximum));
      refuse(from, "pay-too-high", placeholders);
      return false;
    }

    String cooldownKey = from.getUniqueId() + "/" + currency.id;
    long now = System.currentTimeMillis();
    Long last = lastPay.get(cooldownKey);
    if (payCooldownMillis > 0 && last != null && now - last < payCooldownMillis) {
      // Remaining seconds round up: with a 3000 ms cooldown and 1200 ms elapsed, (1800 + 999) /
      // 1000 gives 2, and with 2500 ms elapsed it gives 1.
      long remaining = (payCooldownMillis - (now - last) + 999) / 1000;
      placeholders.put("seconds", String.valueOf(remaining));
      refuse(from, "pay-cooldown", placeholders);
      return false;
    }

    long tax = tax(amount, currency.taxPercent);
    // The sender is charged the full amount while the recipient gets amount minus tax, and both
    // figures go to transfer.
    long net = amount - tax;
    // Make sure the recipient has a known name.
    store.remember(to.uuid(), to.name());
    // A false result from transfer is reported as the sender not having enough.
    if (!store.transfer(from.getUniqueId(), to.uuid(), currency, amount, net)) {
      placeholders.put("amount", currency.format(amount));
      refuse(from, "not-enough", placeholders);
      return false;
    }
    // Saved before either player is told.
    try {
      // If this save throws, the transfer is reverted, so a payment that could not be recorded
      // leaves both balances unchanged.
      store.save(false, false);
    } catch (RuntimeException lost) {
      // Undo the transfer that could not be saved.
      store.revert(from.getUniqueId(), to.uuid(), currency, amount, net);
      getLogger().severe("Could not record a " + currency.id + " payment - it was undone: " + lost);
      placeholders.put("amount", currency.format(amount));
      refuse(from, "pay-failed", placeholders);
      return false;
    }
    // The cooldown is stamped only after a saved payment, so refused or undone attempts do not
    // start it.
    lastPay.put(cooldownKey, now);

    // Placeholders are rebuilt after the transfer, so the sender's balance shows the new value.
    Map<String, String> sent = values(currency, from);
    sent.put("player", to.name());
    sent.put("amount", currency.format(amount));
    sent.put("received", currency.format(net));
    sent.put("tax", currency.format(tax));
    message(from, tax > 0 ? "pay-sent-taxed" : "pay-sent", sent);
    sounds.play(from, "paid");

    // Only an online recipient is told, through tell on their own scheduler.
    Player recipient = Bukkit.getPlayer(to.uuid());
    if (recipient != null) {
      Map<String, String> got = currency.values();
      got.put("player", from.getName());
      got.put("amount", currency.format(net));
      got.put("balance", currency.format(store.balance(to.uuid(), currency)));
      tell(recipient, "pay-received", got, "received");
    }
    return true;
  }

  /** The share a sender gives up, rounded down and never more than the amount. */
  static long tax(long amount, double percent) {
    // A zero or negative percent means no tax.
    if (percent <= 0) {
      return 0;
    }
    // Rounded down and clamped to the range 0 to amount. For example, 250 at 7.5% is 18.75, which
    // becomes 18 and leaves a net of 232, while 150% of 250 is capped at 250.
    return Math.max(0, Math.min(amount, BigDecimal.valueOf(amount)
        .multiply(BigDecimal.valueOf(percent))
        .divide(BigDecimal.valueOf(100), 0, RoundingMode.DOWN).longValue()));
  }

  // ---- admin ----

  /** `set`/`give`/`take` on {@code currency}, whatever payEnabled says. */
  void adminChange(CommandSender sender, Currency currency, Target to, String operation,
      long amount, boolean silent) {
    store.remember(to.uuid(), to.name());
    long before = store.balance(to.uuid(), currency);
    // Any operation other than give or take is handled as set.
    long result = switch (operation) {
      case "give" -> store.add(to.uuid(), currency, amount);
      case "take" -> store.takeUpTo(to.uuid(), currency, amount);
      default -> store.set(to.uuid(), currency, amount);
    };
    store.save(false, false);

    Map<String, String> placeholders = currency.values();
    placeholders.put("player", to.name());
    placeholders.put("amount", currency.format(
        operation.equals("take") ? Math.max(0, before - result) : amount));
    placeholders.put("balance", currency.format(result));
    message(sender, operation.equals("give") ? "given"
        : operation.equals("take") ? "taken" : "set", placeholders);

    // Only a non-silent give by someone else notifies the player.
    Player player = Bukkit.getPlayer(to.uuid());
    // A player who made the change themselves is not notified.
    if (player != null && !silent && operation.equals("give") && !player.equals(sender)) {
      tell(player, "received-admin", placeholders, "received");
    }
  }

  // ---- shop runtime ----

  /**
   * Whether {@code player} owns an offer with a {@link Currency.ShopEntry#ownedPermission}, by the
   * permission or by a remembered purchase.
   */
  boolean owns(Player player, Currency.ShopEntry entry) {
    String mark = entry.ownedPermission();
    // An offer without an owned permission is never counted as owned.
    if (mark == null || mark.isEmpty()) {
      return false;
    }
    Set<String> bought = justBought.get(player.getUniqueId());
    // Once the real permission is present, the remembered mark is dropped and the permission alone
    // decides.
    if (player.hasPermission(mark)) {
      // The permission covers it now, so the remembered purchase is dropped.
      if (bought != null) {
        bought.remove(mark);
      }
      return true;
    }
    return bought != null && bought.contains(mark);
  }

  /**
   * Charge {@code player} and run an offer's commands from the console. On Folia the commands run
   * on the global region. {@code refreshShop} runs for the player afterwards.
   */
  void buy(Player player, Currency currency, Currency.ShopEntry entry, Runnable refreshShop) {
    Map<String, String> placeholders = values(currency, player);
    placeholders.put("item", Text.strip(Text.chat(entry.name())));
    placeholders.put("price", currency.format(entry.price()));

    // The permission check runs before the ownership check, and both run before any charge.
    if (entry.permission() != null && !entry.permission().isEmpty()
        && !player.hasPermission(entry.permission())) {
      refuse(player, "shop-no-permission", placeholders);
      return;
    }
    if (owns(player, entry)) {
      refuse(player, "already-owned", placeholders);
      return;
    }
    // A price of 0 or less is free and takes nothing. When take fails, the shortfall shown is
    // price minus balance, never below 0.
    if (entry.price() > 0 && !store.take(player.getUniqueId(), currency, entry.price())) {
      long balance = store.balance(player.getUniqueId(), currency);
      placeholders.put("missing", currency.format(Math.max(0, entry.price() - balance)));
      refuse(player, "cannot-afford", placeholders);
      return;
    }

    String mark = entry.ownedPermission();
    if (mark != null && !mark.isEmpty()) {
      // The mark is recorded before the commands run; execute removes it again if a command fails.
      justBought.computeIfAbsent(player.getUniqueId(), uuid -> ConcurrentHashMap.newKeySet())
          .add(mark);
    }

    Map<String, String> substitutions = new HashMap<>();
    substitutions.put("player", player.getName());
    substitutions.put("uuid", player.getUniqueId().toString());
    // The price goes into commands in plain form, while messages use the formatted form.
    substitutions.put("price", currency.plain(entry.price()));
    substitutions.put("currency", currency.id);

    // Fill in the placeholders and drop leading slashes.
    final List<String> commands = new ArrayList<>();
    for (String line : entry.commands()) {
      // Leading slashes are all removed, so "//give" becomes "give", and lines that end up blank
      // are dropped.
      String command = Text.apply(line, substitutions).trim();
      while (command.startsWith("/")) {
        command = command.substring(1);
      }
      if (!command.isEmpty()) {
        commands.add(command);
      }
    }

    // Outside Folia the commands run at once; on Folia they are handed to the global region.
    if (!Scheduler.folia()) {
      execute(player, currency, entry, commands, placeholders, refreshShop);
    } else {
      Scheduler.global(this, () ->
          execute(player, currency, entry, commands, placeholders, refreshShop));
    }
  }

  private void execute(Player player, Currency currency, Currency.ShopEntry entry,
      List<String> commands, Map<String, String> placeholders, Runnable refreshShop) {
    // Stop at the first command that is unknown or throws; the purchase is then refunded.
    String failure = null;
    for (String line : commands) {
      try {
        // dispatchCommand returning false counts as a failure, just as an exception does.
        if (!Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line)) {
          failure = "'" + line + "' is not a command this server knows";
        }
      } catch (RuntimeException error) {
        failure = "'" + line + "' threw " + error;
      }
      if (failure != null) {
        break;
      }
    }

    if (failure != null) {
      // On failure the price is refunded, the mark removed and the store saved before the player
      // is told.
      if (entry.price() > 0) {
        store.add(player.getUniqueId(), currency, entry.price());
      }
      String mark = entry.ownedPermission();
      Set<String> bought = justBought.get(player.getUniqueId());
      if (mark != null && bought != null) {
        bought.remove(mark);
      }
      store.save(false, false);
      getLogger().severe("Shop " + currency.id + "/" + entry.key() + " failed for "
          + player.getName() + " - the price was refunded: " + failure);
      // The message and the shop refresh go through atPlayer, so they are skipped if the player
      // left.
      atPlayer(player, () -> {
        refuse(player, "purchase-failed", placeholders);
        refreshShop.run();
      });
      return;
    }

    store.save(false, false);
    atPlayer(player, () -> {
      // Placeholders are rebuilt so the message shows the balance after the purchase, along with
      // the item and price captured earlier.
      Map<String, String> bought = values(currency, player);
      bought.putAll(Map.of("item", placeholders.get("item"), "price", placeholders.get("price")));
      message(player, "bought", bought);
      sounds.play(player, "bought");
      refreshShop.run();
    });
  }

  /**
   * Runs {@code action} if the player is still online - on Folia on the player's region, doing
   * nothing when the scheduler refuses the task.
   */
  private void atPlayer(Player player, Runnable action) {
    if (!Scheduler.folia()) {
      // Outside Folia the action runs right away, but only while the player is online.
      if (player.isOnline()) {
        action.run();
      }
      return;
    }
    try {
      // Online status is checked again inside the task, and an exception from scheduling is
      // swallowed.
      Scheduler.atEntity(this, player, () -> {
        if (player.isOnline()) {
          action.run();
        }
      });
    } catch (RuntimeException gone) {
      // The player is gone; there is no one to tell.
    }
  }

  void forget(UUID uuid) {
    justBought.remove(uuid);
    // The slash in the prefix matches the cooldown key format, so only this player's entries
    // match.
    lastPay.keySet().removeIf(key -> key.startsWith(uuid + "/"));
  }

}
