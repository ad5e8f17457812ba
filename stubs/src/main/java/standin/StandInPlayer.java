// Stand-in server (not the real server): loads plug-in jars and takes console lines.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.entity.*;
import org.bukkit.inventory.*;

public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final boolean op;
    final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    final StandInInventory own;
    volatile InventoryView open;
    volatile boolean online = true;

    StandInPlayer(StandInServer server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.op = op;
        id = offlineId(name);
        own = new StandInInventory(this, 36, name);
    }

    /** The offline-mode UUID of a name. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private void say(String text) { server.out("[" + name + "] ", text); }

    @Override
    public void sendMessage(String message) { say(message); }

    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node.toLowerCase(Locale.ROOT));
        return set != null ? set : server.permissionDefault(node, op);
    }

    @Override
    public String getName() { return name; }

    @Override
    public boolean isOp() { return op; }

    @Override
    public UUID getUniqueId() { return id; }

    /**
     * Throws here, though Paper gives every entity a scheduler on any server.
     */
    @Override
    public EntityScheduler getScheduler() { throw new UnsupportedOperationException("the stand-in server is not Folia"); }

    @Override
    public boolean isOnline() { return online; }

    /**
     * Always true here; Bukkit gives false for a player hidden from this one.
     */
    @Override
    public boolean canSee(Player other) { return true; }

    @Override
    public void playSound(Entity entity, String sound, float volume, float pitch) {
        say("sound " + sound + " " + volume + " " + pitch);
    }

    @Override
    public Inventory getInventory() { return own; }

    @Override
    public InventoryView getOpenInventory() {
        InventoryView v = open;
        // With nothing open, top and bottom are both the player's own inventory here, while
        // Bukkit's default view has the crafting grid on top.
        return v != null ? v : new InventoryView(this, own, own, "Inventory");
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        if (!(inventory instanceof StandInInventory inv)) throw new IllegalArgumentException("not a server inventory: " + inventory);
        closeInventory();
        if (inv.viewers.isEmpty()) inv.dirty = false;
        inv.viewers.add(this);
        open = new InventoryView(this, inv, own, inv.title);
        draw("menu opened");
        return open;
    }

    @Override
    public void closeInventory() {
        InventoryView v = open;
        if (v == null) return;
        open = null;
        ((StandInInventory) v.getTopInventory()).viewers.remove(this);
        say("menu closed");
    }

    void draw(String what) {
        StandInInventory inv = (StandInInventory) open.getTopInventory();
        say(what + ": " + inv.title + " (" + inv.getSize() + " slots)");
        for (String line : inv.slotLines()) say(line);
    }
}
