// Stand-in for the Bukkit API (only what the plug-in calls); not the real server.
package org.bukkit;

import java.util.Locale;

/**
 * Only these names exist here, while Bukkit knows every Minecraft material.
 */
public enum Material {
    AIR, STONE, DIRT, GRASS_BLOCK, COBBLESTONE, OAK_LOG, OAK_PLANKS, GLASS, WATER,
    PAPER, BARRIER, BOOK, WRITABLE_BOOK, ENCHANTED_BOOK, NAME_TAG, CLOCK, COMPASS, MAP, FEATHER, STICK, TORCH,
    DIAMOND, EMERALD, GOLD_INGOT, IRON_INGOT, NETHERITE_INGOT, GOLD_NUGGET, IRON_NUGGET, COAL, REDSTONE,
    LAPIS_LAZULI, QUARTZ, AMETHYST_SHARD, EMERALD_BLOCK, DIAMOND_BLOCK, GOLD_BLOCK, IRON_BLOCK,
    SUNFLOWER, CHEST, ENDER_CHEST, HOPPER, ANVIL, BEACON, SHULKER_BOX, OAK_SIGN, PLAYER_HEAD,
    EXPERIENCE_BOTTLE, NETHER_STAR, TOTEM_OF_UNDYING, ELYTRA, FIREWORK_ROCKET, SPYGLASS,
    BLACK_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, LIGHT_GRAY_STAINED_GLASS_PANE, WHITE_STAINED_GLASS_PANE,
    LIME_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE,
    DIAMOND_SWORD, DIAMOND_PICKAXE, IRON_SWORD, BOW, ARROW, SHIELD,
    APPLE, BREAD, COOKED_BEEF, GOLDEN_APPLE, ENCHANTED_GOLDEN_APPLE, CAKE;

    public static Material matchMaterial(String name) {
        if (name == null) return null;
        // Bukkit also drops non-word characters such as '-'; here only spaces become underscores.
        String n = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public boolean isItem() { return this != WATER; }

    public boolean isAir() { return this == AIR; }
}
