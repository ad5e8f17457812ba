/*
 * Draws one currency's shop as an inventory menu over a configured layout and turns clicks on
 * offer slots into purchases. draw renders the layout with the shared placeholder values, then
 * places a display icon for each offer whose slot fits, and records the slot-to-offer map that
 * onClick reads. Each icon's lore ends with a status line picked from the menu file by permission,
 * ownership and balance. A click looks the offer up again in the live currency by key, so a
 * removed offer or a disabled shop closes the menu instead of buying.
 */
package net.beltaza.currencies;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.beltaza.currencies.lib.gui.Menu;
import net.beltaza.currencies.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Shop menu of one currency.
 *
 * <p>The layout comes from the shop menu file; the offers and their slots
 * come from the currency. The status line of each offer is recalculated
 * every time the menu is drawn.
 */
public final class ShopMenu extends Menu {

    private final CurrenciesPlugin plugin;
    private final Currency currency;
    private final MenuFile file;

    /**
     * Offer behind each occupied slot.
     */
    private final Map<Integer, Currency.ShopEntry> bySlot = new HashMap<>();

    public ShopMenu(Player player, CurrenciesPlugin plugin, Currency currency) {
        super(player);
        this.plugin = plugin;
        this.currency = currency;
        this.file = plugin.shopMenu();
    }

    @Override
    protected String title() {
        // The currency's own shop title wins when it is non-empty; otherwise the layout's title is
        // used.
        String raw = currency.shopTitle != null && !currency.shopTitle.isEmpty()
                ? currency.shopTitle : file.config().title();
        return Text.apply(raw, plugin.values(currency, viewer));
    }

    @Override
    protected int rows() {
        // Clamped to 1..6 rows: a configured 0 gives 1, and 9 gives 6.
        return Math.max(1, Math.min(6, file.config().rows()));
    }

    @Override
    protected void draw() {
        Inventory gui = getInventory();
        Map<String, String> values = plugin.values(currency, viewer);
        file.config().render(gui, values);
        // Cleared on every draw so that slots from an earlier draw no longer lead to a purchase.
        bySlot.clear();
        // Read once per draw and used for every offer's status and missing amount.
        long balance = plugin.store().balance(viewer.getUniqueId(), currency);
        for (Currency.ShopEntry entry : currency.shop.values()) {
            // An offer past the inventory size, such as slot 30 in a 27-slot menu, is not shown
            // and cannot be clicked.
            if (entry.slot() >= gui.getSize())
                continue;
            gui.setItem(entry.slot(), displayOnly(icon(entry, values, balance)));
            bySlot.put(entry.slot(), entry);
        }
    }

    private ItemStack icon(Currency.ShopEntry entry, Map<String, String> values, long balance) {
        Material material = Material.matchMaterial(entry.material().trim().toUpperCase(Locale.ROOT));
        // Unknown names, non-item materials and air fall back to paper, so the offer still gets an
        // icon.
        if (material == null || !material.isItem() || material.isAir())
            material = Material.PAPER;
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        if (meta == null)
            return stack;
        /* The offer-specific placeholders are added to the universal ones. */
        Map<String, String> vars = new HashMap<>(values);
        vars.put("price", currency.format(entry.price()));
        // Never negative: price 100 with balance 40 gives 60, and balance 150 gives 0.
        vars.put("missing", currency.format(Math.max(0, entry.price() - balance)));
        meta.setDisplayName(Text.item(Text.apply(entry.name(), vars)));
        List<String> lore = new ArrayList<>(entry.lore());
        /* Price and status lines come from the menu file. */
        String status;
        // The order of checks decides the status, so an owned offer the viewer lacks permission
        // for still shows no-permission.
        if (entry.permission() != null && !entry.permission().isEmpty()
                && !viewer.hasPermission(entry.permission())) {
            status = file.line("no-permission");
        } else if (plugin.owns(viewer, entry)) {
            status = file.line("owned");
        } else if (balance >= entry.price()) {
            status = file.line("buy");
        } else {
            status = file.line("cannot-afford");
        }
        String priceLine = file.line("price");
        // The blank separator is added only when a price or status line follows it.
        if (!priceLine.isEmpty() || !status.isEmpty())
            lore.add("");
        if (!priceLine.isEmpty())
            lore.add(priceLine);
        if (!status.isEmpty())
            lore.add(status);
        meta.setLore(Text.lore(Text.apply(lore, vars)));
        if (entry.glow())
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        stack.setItemMeta(meta);
        return stack;
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        if (!clickedTopInventory(event))
            return;
        // Uses the mapping from the last draw, which may be older than the live currency.
        Currency.ShopEntry entry = bySlot.get(event.getSlot());
        if (entry != null) {
            /* The currency may have been reloaded since the menu was drawn. */
            Currency live = plugin.currency(currency.id);
            Currency.ShopEntry liveEntry = live == null ? null : live.shop.get(entry.key());
            if (liveEntry == null || !live.shopEnabled) {
                spaeter(viewer::closeInventory);
                return;
            }
            plugin.buy(viewer, live, liveEntry,
                    /* Refresh only while this menu is still open. */
                    () -> {
                        // Refreshes only if this menu is still the viewer's open top inventory
                        // when the purchase finishes.
                        if (viewer.getOpenInventory().getTopInventory().getHolder() == this)
                            refresh();
                    });
            return;
        }
        // On other slots only the layout's close action is handled.
        if ("close".equals(file.config().actionAt(event.getSlot())))
            spaeter(viewer::closeInventory);
    }
}
