// Stand-in server (not the real server): loads plug-in jars and takes console lines.
package standin;

import java.util.*;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.ItemMeta;

final class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    final String title;
    private final ItemStack[] items;
    final List<StandInPlayer> viewers = new ArrayList<>();
    /** Changed while someone had it open. */
    volatile boolean dirty;

    StandInInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        items = new ItemStack[size];
    }

    @Override
    public int getSize() { return items.length; }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() ? null : item.clone();
        dirty |= !viewers.isEmpty();
    }

    @Override
    public ItemStack getItem(int index) { return items[index]; }

    @Override
    public void clear() {
        Arrays.fill(items, null);
        dirty |= !viewers.isEmpty();
    }

    @Override
    public InventoryHolder getHolder() { return holder; }

    /** One line per filled slot: slot n: MATERIAL "name" lore | lore. */
    List<String> slotLines() {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) continue;
            ItemMeta meta = items[i].getItemMeta();
            String name = meta == null || meta.getDisplayName() == null ? "" : meta.getDisplayName();
            List<String> lore = meta == null || meta.getLore() == null ? List.of() : meta.getLore();
            lines.add("  slot " + i + ": " + items[i].getType() + " \"" + name + "\"" + (lore.isEmpty() ? "" : " " + String.join(" | ", lore)));
        }
        return lines;
    }
}
