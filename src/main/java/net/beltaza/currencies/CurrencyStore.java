package net.beltaza.currencies;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;

import net.beltaza.currencies.lib.storage.Storage;

import org.bukkit.plugin.Plugin;

/**
 * Holds all balances in memory and writes them back to the data store.
 *
 * <p>All currencies live in one table per player: column =
 * currency id, value = formatted amount. On top of that, every player has a
 * "name" column, so that players can also be found by name while offline.
 *
 * <h3>The rule: no balance is ever deleted</h3>
 * Every column that was read stays in memory and is written back - even one of a
 * currency that is presently unknown. That way data is never "swallowed"
 * silently because of a typo.
 *
 * <p>A row whose key is not a UUID is kept untouched and is only written back,
 * unchanged, on a full save.
 *
 * <p>Thread-safety: entry points are synchronized where it matters; the actual
 * write is handed via {@link Runnable} to the writer. {@link #top(Currency)}
 * reads a snapshot that was built before and is itself thread-safe.
 */
final class CurrencyStore {

    /** Table with name -> all balance columns (one per active currency). */
    static final String NAMESPACE = "currencies-balances";
    /**
     * Column holding the player name, written into every row next to the balance columns.
     */
    static final String NAME_COLUMN = "name";

    private final Plugin plugin;
    private final Storage storage;
    private final Executor writer;

    /** Everything remembered about one player. */
    private static final class Account {
        /**
         * Empty means no name is known; such an account is not in byName.
         */
        String name = "";
        /**
         * Balance column -> amount in fixed point with the decimal places of
         * the active currency of that column.
         */
        final Map<String, Long> balances = new HashMap<>();
        /**
         * Columns that are not an active currency, or whose value is not a
         * number, are kept identically and saved back identically.
         */
        final Map<String, String> raw = new LinkedHashMap<>();
    }

    record Rank(UUID id, String name, long amount) {}

    /** All accounts by player - guarded by this. */
    private final Map<UUID, Account> accounts = new HashMap<>();
    /** Name index (lower case) -> UUID. */
    private final Map<String, UUID> byName = new HashMap<>();

    /** All active currencies by id. */
    private Map<String, Currency> currencies = Map.of();

    /**
     * Ids written by the next incremental save; insertion order keeps rows in the order they
     * changed.
     */
    private final Set<UUID> changed = new LinkedHashSet<>();

    /** After a failed write every save writes everything again - nothing is lost. */
    private volatile boolean writeFailed;

    /** Read cache - rebuilt by {@link #rebuildTop(int)}, thread-safe. */
    private volatile Map<String, List<Rank>> top = Map.of();
    /**
     * Currency id to player to 1-based place, computed over all ranked players, not only the
     * stored page.
     */
    private volatile Map<String, Map<UUID, Integer>> positions = Map.of();

    CurrencyStore(Plugin plugin, Storage storage, Executor writer) {
        this.plugin = plugin;
        this.storage = storage;
        this.writer = writer;
    }

    // --- loading / saving ---------------------------------------------------

    /**
     * Adopts a new set of currencies and re-splits every balance that is
     * already in memory: a column that was only kept raw until now can become
     * a balance, and a balance of a currency that went away is kept as a raw
     * column.
     */
    synchronized void useCurrencies(Map<String, Currency> next) {
        // The previous map is captured before the loop because each stored long is fixed point in
        // the old currency's decimals. It has to go back to text with the old currency and be
        // re-read with the new one. At 2 decimals, 1234 stands for 12.34. Re-reading that text at
        // 3 decimals keeps 12.34 rather than the long 1234.
        Map<String, Currency> previous = currencies;
        for (Map.Entry<UUID, Account> entry : accounts.entrySet()) {
            Account account = entry.getValue();
            /* Back to stored text with the previous formatting, then split
               again with the new currencies. */
            Map<String, String> columns = new LinkedHashMap<>(account.raw);
            for (Map.Entry<String, Long> balance : account.balances.entrySet()) {
                Currency old = previous.get(balance.getKey());
                if (old != null)
                    columns.put(balance.getKey(), old.plain(balance.getValue()));
            }
            account.raw.clear();
            account.balances.clear();
            // Rebuilt from text only, so a column can move between balances and raw in either
            // direction.
            split(entry.getKey(), account, columns, next);
        }
        // Replaced only after every account was re-split with the new map.
        currencies = Map.copyOf(next);
        /* Not marked as changed: the stored data itself did not change. */
    }

    /**
     * Distributes read data into balances and raw columns. A value that is not
     * a number does NOT kill the balance: it is kept 1:1, warned about and
     * replaced the next time that balance changes.
     */
    private void split(UUID playerId, Account account, Map<String, String> columns,
                       Map<String, Currency> currencyMap) {
        for (Map.Entry<String, String> column : columns.entrySet()) {
            Currency currency = currencyMap.get(column.getKey());
            if (currency == null) {
                /* Not active as a currency at this moment - raw and untouched. */
                account.raw.put(column.getKey(), column.getValue());
                continue;
            }
            // A negative result means the text could not be read; a balance is never below 0 here.
            long amount = Amounts.fromStored(column.getValue(), currency.decimals);
            if (amount < 0) {
                plugin.getLogger().warning("Balance '" + column.getValue() + "' of "
                        + playerId + " in " + column.getKey() + " is not a number - kept as it is. "
                        + "It is replaced the next time this balance changes.");
                account.raw.put(column.getKey(), column.getValue());
                continue;
            }
            account.balances.put(column.getKey(), amount);
        }
    }

    /**
     * Balance of a player in a currency. A balance that was never saved counts
     * as the starting balance.
     */
    synchronized long balance(UUID id, Currency currency) {
        Account account = accounts.get(id);
        // A read never creates an account, so looking someone up changes nothing that needs
        // saving.
        if (account == null)
            return currency.startingBalance;
        Long amount = account.balances.get(currency.id);
        if (amount != null)
            return amount;
        /* A raw column of an active currency is not a number and counts as 0. */
        return account.raw.containsKey(currency.id) ? 0 : currency.startingBalance;
    }

    /**
     * Cached name, empty when unknown.
     */
    synchronized String name(UUID id) {
        Account account = accounts.get(id);
        return account == null ? "" : account.name;
    }

    /**
     * UUID of a player by their last known name. Null when the name is not
     * known here.
     */
    synchronized UUID findByName(String name) {
        // Keys are lower-cased with Locale.ROOT in remember and load too, so the server locale
        // cannot change a lookup.
        return name == null ? null : byName.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Number of accounts held.
     */
    synchronized int size() {
        return accounts.size();
    }

    /**
     * Top list of the current cache - empty when the currency is not active or
     * nobody has a balance in it yet.
     */
    List<Rank> top(Currency currency) {
        List<Rank> cached = top.get(currency.id);
        return cached == null ? List.of() : cached;
    }

    /**
     * Place of the player in the current cache - 0 when not in there.
     */
    int position(UUID player, Currency currency) {
        Map<UUID, Integer> cached = positions.get(currency.id);
        Integer place = cached == null ? null : cached.get(player);
        return place == null ? 0 : place;
    }

    // --- change -------------------------------------------------------------

    /**
     * Makes sure the account knows its name and has every balance column at hand.
     */
    synchronized void remember(UUID id, String name) {
        Account account = account(id);
        if (name != null && !name.isEmpty() && !name.equals(account.name)) {
            // Two-argument remove drops the old name only while it still points to this player.
            // Another account may have taken that name since.
            if (!account.name.isEmpty())
                byName.remove(account.name.toLowerCase(Locale.ROOT), id);
            account.name = name;
            byName.put(name.toLowerCase(Locale.ROOT), id);
            // Marked so the new name column is written on the next incremental save.
            changed.add(id);
        }
        /* The starting balance is set as soon as the player is known. */
        for (Currency currency : currencies.values()) {
            // Raw columns are skipped, so an unreadable value survives a join and is only replaced
            // when that balance is touched.
            if (!account.raw.containsKey(currency.id))
                materialize(id, account, currency);
        }
    }

    /**
     * Makes sure the account has a balance in the currency and returns it.
     * An unreadable raw value becomes 0.
     */
    private long materialize(UUID id, Account account, Currency currency) {
        Long known = account.balances.get(currency.id);
        // An existing balance is returned without marking the account as changed.
        if (known != null)
            return known;
        if (account.raw.containsKey(currency.id)) {
            /* The raw value is not a number - it is replaced by 0. */
            account.raw.remove(currency.id);
            account.balances.put(currency.id, 0L);
            changed.add(id);
            return 0;
        }
        /* New column: the starting balance is set. */
        account.balances.put(currency.id, currency.startingBalance);
        // Marked changed so the starting balance is persisted even if the caller changes nothing
        // else.
        changed.add(id);
        return currency.startingBalance;
    }

    /** Adds an amount and returns the new balance; a non-positive amount adds nothing. */
    synchronized long add(UUID id, Currency currency, long amount) {
        Account account = account(id);
        // Materialized before the amount check, so even add(…, 0) creates and saves the starting
        // balance.
        long current = materialize(id, account, currency);
        if (amount <= 0)
            return current;
        long changedTo = Amounts.plus(current, amount);
        account.balances.put(currency.id, changedTo);
        changed.add(id);
        return changedTo;
    }

    /**
     * Removes an amount if it is there - otherwise nothing at all. The check
     * is done here, under the lock, so of simultaneous withdrawals from the
     * same account only those that are covered succeed.
     */
    synchronized boolean take(UUID id, Currency currency, long amount) {
        // Rejected before account() so an invalid amount never creates an account.
        if (amount <= 0)
            return false;
        Account account = account(id);
        long current = materialize(id, account, currency);
        // A refused withdrawal can still have marked the account changed if materialize just
        // created the balance.
        if (current < amount)
            return false;
        account.balances.put(currency.id, current - amount);
        changed.add(id);
        return true;
    }

    /**
     * Take everything up to {@code maximum}. Returns the new balance.
     */
    synchronized long takeUpTo(UUID id, Currency currency, long maximum) {
        Account account = account(id);
        long current = materialize(id, account, currency);
        // A negative maximum removes nothing. With a current of 50, a maximum of 80 removes 50 and
        // returns 0. A maximum of -5 removes 0 and returns 50.
        long removed = Math.min(current, Math.max(0, maximum));
        long changedTo = current - removed;
        account.balances.put(currency.id, changedTo);
        changed.add(id);
        return changedTo;
    }

    synchronized long set(UUID id, Currency currency, long amount) {
        Account account = account(id);
        /* The set value replaces any raw value of this column. */
        account.raw.remove(currency.id);
        // Clamped to the range 0 to this cap, so -10 becomes 0. No starting balance is applied,
        // because the value replaces whatever was there.
        long value = Math.max(0, Math.min(Amounts.MAX, amount));
        account.balances.put(currency.id, value);
        changed.add(id);
        return value;
    }

    /**
     * Atomically takes {@code sent} from the sender; the receiver receives
     * {@code received}. The sender's balance is checked under the same lock.
     * Returns whether it succeeded.
     */
    synchronized boolean transfer(UUID from, UUID to, Currency currency, long sent, long received) {
        // Received may be lower than sent but never higher, so a transfer cannot create money.
        // With sent 100 and received 95, the sender loses 100 and the receiver gains 95. Paying
        // oneself is refused.
        if (sent <= 0 || received < 0 || received > sent || from.equals(to))
            return false;
        Account payer = account(from);
        long paying = materialize(from, payer, currency);
        // Checked before account(to) so a failed transfer creates no account for the receiver.
        if (paying < sent)
            return false;
        Account payee = account(to);
        long receiving = materialize(to, payee, currency);
        payer.balances.put(currency.id, paying - sent);
        payee.balances.put(currency.id, Amounts.plus(receiving, received));
        changed.add(from);
        changed.add(to);
        return true;
    }

    /**
     * Undoes {@link #transfer}: takes what the receiver was credited and gives
     * back what the sender paid. If the receiver's balance is already lower,
     * it stops at 0.
     */
    synchronized void revert(UUID from, UUID to, Currency currency, long sent, long received) {
        // The receiver is debited first and clamped at 0. If the receiver has 30 left of a
        // credited 50, they end at 0 and the sender still gets the full amount back.
        Account payee = account(to);
        long current = materialize(to, payee, currency);
        payee.balances.put(currency.id, Math.max(0, current - received));
        Account payer = account(from);
        payer.balances.put(currency.id, Amounts.plus(materialize(from, payer, currency), sent));
        changed.add(from);
        changed.add(to);
    }

    private Account account(UUID id) {
        return accounts.computeIfAbsent(id, key -> new Account());
    }

    /**
     * Rebuilds the top cache - a single pass over all accounts per currency.
     */
    synchronized void rebuildTop(int size) {
        Map<String, List<Rank>> ranks = new HashMap<>();
        Map<String, Map<UUID, Integer>> places = new HashMap<>();
        for (Currency currency : currencies.values()) {
            List<Rank> entries = new ArrayList<>();
            // Only positive balances are ranked; unreadable raw columns and zero balances never
            // appear.
            accounts.forEach((id, account) -> {
                Long amount = account.balances.get(currency.id);
                if (amount != null && amount > 0)
                    entries.add(new Rank(id, account.name.isEmpty()
                            ? id.toString().substring(0, 8) : account.name, amount));
            });
            /* Highest amount first, ties by name. */
            entries.sort(Comparator.comparingLong(Rank::amount).reversed()
                    .thenComparing(Rank::name, String.CASE_INSENSITIVE_ORDER));
            // Places are 1-based so that position() can use 0 for "not ranked".
            Map<UUID, Integer> index = new HashMap<>(entries.size() * 2);
            for (int i = 0; i < entries.size(); i++)
                index.put(entries.get(i).id(), i + 1);
            /* Positions are remembered regardless of the page size ... */
            places.put(currency.id, Map.copyOf(index));
            /* ... the stored list only up to the requested size. */
            ranks.put(currency.id, List.copyOf(
                    entries.subList(0, Math.min(Math.max(1, size), entries.size()))));
        }
        // Both maps are replaced whole, so lock-free readers see either the old cache or the new
        // one, never a half-built one.
        top = Map.copyOf(ranks);
        positions = Map.copyOf(places);
    }

    synchronized void load(Map<String, Currency> activeCurrencies) {
        accounts.clear();
        byName.clear();
        changed.clear();
        // Cleared with the accounts so a reload does not write back rows from a former read.
        unreadableRows.clear();
        currencies = Map.copyOf(activeCurrencies);
        Map<String, Map<String, String>> all = storage.readAll(NAMESPACE);
        for (Map.Entry<String, Map<String, String>> row : all.entrySet()) {
            UUID id;
            try {
                id = UUID.fromString(row.getKey());
            } catch (IllegalArgumentException unreadableKey) {
                /* A row whose UUID cannot be read: kept untouched and only
                   written back unchanged on a full save. */
                unreadableRows.put(row.getKey(), new LinkedHashMap<>(row.getValue()));
                continue;
            }
            Account account = account(id);
            Map<String, String> columns = new LinkedHashMap<>(row.getValue());
            // The name column is taken out before split so it is never treated as a currency
            // column.
            String name = columns.remove(NAME_COLUMN);
            account.name = name == null ? "" : name;
            if (!account.name.isEmpty())
                byName.put(account.name.toLowerCase(Locale.ROOT), id);
            split(id, account, columns, currencies);
        }
        /* Loading marks nothing as changed: What there was is still in the store. */
        changed.clear();
        plugin.getLogger().info("Loaded " + accounts.size() + " accounts"
                + (unreadableRows.isEmpty() ? ""
                    : " (" + unreadableRows.size() + " with an unreadable key - kept untouched, not deleted)") + ".");
    }

    /**
     * Rows whose key is not a UUID - kept as-is and written back unchanged on a full save.
     */
    private final Map<String, Map<String, String>> unreadableRows = new LinkedHashMap<>();

    /**
     * Writes the changed rows back. Called with {@code full=true}, everything gets
     * written anew - after a failed write every pending change is caught up.
     *
     * <p>With {@code sync=true} the write runs on the calling thread instead of
     * being handed to the writer.
     */
    void save(boolean full, boolean sync) {
        Map<String, Map<String, String>> rows;
        synchronized (this) {
            // Read under the lock together with the choice of rows, so a forced full save covers
            // everything changed so far.
            if (writeFailed)
                full = true;   // after a failed write, catch up on everything
            if (!full && changed.isEmpty())
                return;
            rows = new LinkedHashMap<>();
            for (UUID id : full ? accounts.keySet() : changed) {
                Account account = accounts.get(id);
                if (account == null)
                    continue;
                // Raw columns go in first and the name last, so the real name always overrides any
                // column with that key.
                Map<String, String> row = new LinkedHashMap<>(account.raw);
                for (Map.Entry<String, Long> balance : account.balances.entrySet()) {
                    Currency currency = currencies.get(balance.getKey());
                    if (currency != null)
                        row.put(balance.getKey(), currency.plain(balance.getValue()));
                }
                row.put(NAME_COLUMN, account.name);
                rows.put(id.toString(), row);
            }
            if (full)
                unreadableRows.forEach((key, row) -> rows.put(key, new LinkedHashMap<>(row)));
            // Cleared before the write succeeds; if it fails, writeFailed makes the next save
            // full, so those ids are not lost.
            changed.clear();
        }
        if (rows.isEmpty())
            return;
        // Rows are built under the lock and the storage is written outside it, so balance calls do
        // not wait on storage work.
        boolean everything = full;
        Runnable write = () -> write(rows, everything);
        if (sync) {
            write.run();
            return;
        }
        try {
            writer.execute(write);
        } catch (RejectedExecutionException disabled) {
            /* The writer no longer accepts tasks - the next save writes everything. */
            writeFailed = true;
        }
    }

    /**
     * Writes the rows of one save and flushes the storage. Only a full save clears a failed
     * write: an incremental one queued before that failure does not hold its rows.
     */
    private void write(Map<String, Map<String, String>> rows, boolean full) {
        try {
            // Any exception from one row or from flush stops the remaining rows and counts as a
            // failed write.
            rows.forEach((id, row) -> storage.write(NAMESPACE, id, row));
            storage.flush();
            // Cleared only after every row and the flush of a full save went through.
            if (full)
                writeFailed = false;
        } catch (RuntimeException failed) {
            /* Rather next time too much than silently too little again. */
            writeFailed = true;
            plugin.getLogger().log(Level.SEVERE,
                    "Could not save balances - the next save writes everything again", failed);
        }
    }
}
