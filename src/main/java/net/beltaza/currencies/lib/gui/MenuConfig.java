package net.beltaza.currencies.lib.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.currencies.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A menu layout from a YAML section: its title, rows and fixed items. Items are drawn in file
 * order, so a later item wins a slot that two name.
 */
public final class MenuConfig {

    private record Item(List<Integer> slots, Material material, String name, List<String> lore, String action) {}

    private final String title;
    private final int rows;
    private final List<Item> items;

    private MenuConfig(String title, int rows, List<Item> items) {
        this.title = title;
        this.rows = rows;
        this.items = items;
    }

    /** Never fails: an item without a usable slot or material is logged and left out. */
    public static MenuConfig load(YamlConfiguration yaml, String path, Logger logger) {
        ConfigurationSection layout = yaml.getConfigurationSection(path);
        if (layout == null) {
            logger.warning(path + " is missing - the menu has no layout.");
            return new MenuConfig("", 3, List.of());
        }
        List<Item> items = new ArrayList<>();
        ConfigurationSection section = layout.getConfigurationSection("items");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                ConfigurationSection item = section.getConfigurationSection(key);
                if (item == null) continue;
                List<Integer> slots = new ArrayList<>();
                if (item.contains("slot")) slots.add(item.getInt("slot", -1));
                for (String slot : item.getStringList("slots")) {
                    try {
                        slots.add(Integer.parseInt(slot.trim()));
                    } catch (NumberFormatException invalid) {
                        slots.add(-1);
                    }
                }
                Material material = Material.matchMaterial(item.getString("material", ""));
                if (slots.isEmpty() || slots.contains(-1) || material == null || !material.isItem()) {
                    logger.warning(path + ".items." + key + " needs a slot and an item material - left out.");
                    continue;
                }
                items.add(new Item(slots, material, item.getString("name", ""),
                        item.getStringList("lore"), item.getString("action")));
            }
        }
        return new MenuConfig(layout.getString("title", ""), layout.getInt("rows", 3), items);
    }

    public String title() {
        return title;
    }

    public int rows() {
        return rows;
    }

    /** Puts every item in its slots with the placeholders filled; slots past the inventory are skipped. */
    public void render(Inventory inventory, Map<String, String> placeholders) {
        for (Item item : items) {
            ItemStack stack = new ItemStack(item.material());
            ItemMeta meta = stack.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(Text.item(Text.apply(item.name(), placeholders)));
                meta.setLore(Text.lore(Text.apply(item.lore(), placeholders)));
                stack.setItemMeta(meta);
            }
            for (int slot : item.slots())
                if (slot < inventory.getSize()) inventory.setItem(slot, stack.clone());
        }
    }

    /** The action of the item drawn last in that slot, or null. */
    public String actionAt(int slot) {
        String action = null;
        for (Item item : items)
            if (item.slots().contains(slot)) action = item.action();
        return action;
    }
}
