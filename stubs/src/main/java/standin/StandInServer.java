// Stand-in server (not the real server): loads plug-in jars and takes console lines.
package standin;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.*;
import org.bukkit.inventory.*;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.*;
import org.bukkit.scheduler.BukkitScheduler;

/** Loads plug-ins from jars or folders, ticks 20 times a second, and takes console lines. */
public class StandInServer implements Server {
    final File root;
    private final Consumer<String> out;
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final Map<String, StandInPlayer> players = Collections.synchronizedMap(new LinkedHashMap<>());
    private final BlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final Object tickLock = new Object();
    private long ticks;
    private volatile boolean running;
    private Thread thread;
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        public void sendMessage(String message) { out("[console] ", message); }
        // The console here holds every permission node, including ones whose plugin.yml default is
        // false; on Bukkit the console is an op, so a node whose default is false stays denied
        // unless it is set.
        public boolean hasPermission(String node) { return true; }
        public String getName() { return "CONSOLE"; }
        public boolean isOp() { return true; }
    };

    private record Offline(String getName, UUID getUniqueId) implements OfflinePlayer {
    }

    private interface Blocking {
        void run() throws InterruptedException;
    }

    private static void quietly(Blocking b) {
        try {
            b.run();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public StandInServer(File root, Consumer<String> out) {
        this.root = root;
        this.out = out;
        Bukkit.setServer(this);
        // This say only prints the joined words to this server's output; the vanilla command
        // broadcasts the message to every online player.
        vanilla("say", (s, a) -> out("[say] ", String.join(" ", a)));
        vanilla("give", this::give);
    }

    /** A vanilla command, for ops (permission minecraft.command.name). */
    private void vanilla(String name, java.util.function.BiConsumer<CommandSender, String[]> body) {
        commandMap.register("minecraft", new Command(name) {
            public boolean execute(CommandSender sender, String label, String[] args) {
                if (sender.hasPermission("minecraft.command." + name)) body.accept(sender, args);
                else sender.sendMessage("You do not have permission to use this command.");
                return true;
            }
        });
    }

    public static void main(String[] args) throws InterruptedException {
        PrintStream stdout = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(new File("").getAbsoluteFile(), stdout::println);
        server.start(Arrays.stream(args).map(File::new).toList());
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null && server.thread.isAlive(); ) server.run(line);
            } catch (IOException e) {
                System.err.println("stdin: " + e);
            }
            server.shutdown(); // end of input stops the server
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        server.thread.join();
        System.exit(0);
    }

    /** Loads and enables the plug-ins on the server thread, then ticks; returns once they are enabled. */
    public void start(List<File> plugins) {
        if (thread != null) throw new IllegalStateException("already started");
        running = true;
        CountDownLatch enabled = new CountDownLatch(1);
        thread = new Thread(() -> {
            try {
                load(plugins);
            } finally {
                enabled.countDown();
            }
            loop();
        }, "Server thread");
        thread.setDaemon(true);
        thread.start();
        quietly(enabled::await);
    }

    /** Hands one console line to the server thread and waits until it was handled. */
    public void run(String consoleLine) { onMain(() -> handle(consoleLine)); }

    /** Waits until n more ticks have run. */
    public void ticks(int n) {
        if (Thread.currentThread() == thread) throw new IllegalStateException("ticks() on the server thread");
        synchronized (tickLock) {
            long target = ticks + n;
            quietly(() -> {
                while (ticks < target && thread != null && thread.isAlive()) tickLock.wait(100);
            });
        }
    }

    /** Same as the stop line: disables every plug-in and ends the server thread. */
    public void shutdown() {
        if (thread == null) return;
        if (Thread.currentThread() == thread) {
            if (running) stop();
            return;
        }
        run("stop");
        quietly(thread::join);
    }

    /** Each tick: due tasks, then the queued console lines and other jobs. */
    private void loop() {
        long next = System.nanoTime();
        while (running) {
            long wait = next - System.nanoTime();
            if (wait > 0) quietly(() -> TimeUnit.NANOSECONDS.sleep(wait));
            next = Math.max(next + 50_000_000L, System.nanoTime() - 1_000_000_000L);
            scheduler.tick();
            redraw();
            // Only the jobs queued before this tick: a line handed on while they run waits for the next.
            for (int n = jobs.size(); running && n-- > 0; ) jobs.poll().run();
            synchronized (tickLock) {
                ticks++;
                tickLock.notifyAll();
            }
        }
        jobs.clear();
    }

    /** Runs the action on the server thread (inline when already there) and waits for it. */
    private void onMain(Runnable action) {
        if (Thread.currentThread() == thread) {
            action.run();
            return;
        }
        if (thread == null) throw new IllegalStateException("server not started");
        CountDownLatch done = new CountDownLatch(1);
        jobs.add(() -> {
            try {
                action.run();
            } catch (Throwable e) {
                report("Server thread job failed", e);
            } finally {
                done.countDown();
            }
        });
        quietly(() -> {
            while (thread.isAlive() && !done.await(50, TimeUnit.MILLISECONDS)) Thread.onSpinWait();
        });
    }

    private void load(List<File> files) {
        List<JavaPlugin> plugins = new ArrayList<>();
        for (File f : files) {
            try {
                plugins.add(load(f.getAbsoluteFile()));
            } catch (Throwable e) {
                report("Could not load " + f, e);
            }
        }
        // Plug-ins are enabled in the order their files were given, without looking at depend,
        // softdepend or loadbefore; Bukkit uses those plugin.yml entries to order loading and
        // enabling.
        plugins.forEach(pluginManager::enable);
        redraw();
    }

    private JavaPlugin load(File file) throws Exception {
        PluginDescriptionFile d;
        if (file.isDirectory()) {
            try (InputStream in = Files.newInputStream(new File(file, "plugin.yml").toPath())) {
                d = new PluginDescriptionFile(in);
            }
        } else {
            try (JarFile jar = new JarFile(file); InputStream in = jar.getInputStream(
                    Objects.requireNonNull(jar.getEntry("plugin.yml"), "no plugin.yml"))) {
                d = new PluginDescriptionFile(in);
            }
        }
        if (pluginManager.getPlugin(d.getName()) != null) throw new IllegalStateException(d.getName() + " is already loaded");
        PluginClassLoader loader = new PluginClassLoader(file, d, new File(root, "plugins/" + d.getName()),
                StandInServer.class.getClassLoader(), this::out);
        var constructor = Class.forName(d.getMain(), true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor();
        constructor.setAccessible(true);
        JavaPlugin plugin = constructor.newInstance();
        plugin.onLoad();
        d.getCommands().forEach((name, entries) -> {
            PluginCommand c = new PluginCommand(name, plugin);
            c.setAliases(PluginDescriptionFile.list(entries.get("aliases")));
            c.setDescription((String) entries.get("description"));
            c.setUsage((String) entries.get("usage"));
            commandMap.register(d.getName(), c);
            loader.getCommands().put(name.toLowerCase(Locale.ROOT), c);
        });
        pluginManager.loaded.add(plugin);
        return plugin;
    }

    /** Default of a permission no one set: from a plugin.yml, else op-only. */
    boolean permissionDefault(String node, boolean op) {
        for (JavaPlugin p : pluginManager.loaded) {
            String d = p.getDescription().getPermissionDefaults().get(node.toLowerCase(Locale.ROOT));
            if (d != null) return switch (d.toLowerCase(Locale.ROOT).replace(" ", "")) {
                case "true" -> true;
                case "false" -> false;
                case "notop", "!op" -> !op;
                default -> op;
            };
        }
        return op;
    }

    /** Prints text (colour codes removed) line by line, each line with the prefix. */
    synchronized void out(String prefix, String text) {
        for (String line : String.valueOf(text).replaceAll("§.", "").split("\n", -1)) out.accept(prefix + line);
    }

    void report(String what, Throwable e) {
        out("[server] ", "ERROR " + what + ": " + e);
        e.printStackTrace();
    }

    private void error(String text) { out("[server] ", text); }

    private void redraw() {
        Set<StandInInventory> drawn = new HashSet<>();
        for (StandInPlayer p : onlinePlayers()) {
            if (p.open != null && p.open.getTopInventory() instanceof StandInInventory inv && inv.dirty) {
                p.draw("menu redrawn");
                drawn.add(inv);
            }
        }
        drawn.forEach(inv -> inv.dirty = false);
    }

    private void handle(String line) {
        try {
            console(line);
        } catch (Throwable e) {
            report("Console line '" + line + "' failed", e);
        }
        redraw();
    }

    private void console(String line) {
        String text = line.strip();
        String[] w = text.split("\\s+");
        StandInPlayer p;
        switch (w[0]) {
            case "" -> { }
            case "join" -> {
                if (w.length < 2) error("Usage: join <name> [op]");
                else if (getPlayerExact(w[1]) != null) error(w[1] + " is already online");
                else {
                    p = new StandInPlayer(this, w[1], w.length > 2 && w[2].equalsIgnoreCase("op"));
                    players.put(w[1].toLowerCase(Locale.ROOT), p);
                    out("[server] ", w[1] + " joined");
                    pluginManager.callEvent(new PlayerJoinEvent(p));
                }
            }
            case "quit" -> {
                if ((p = player(w, 2, "quit <name>")) == null) return;
                p.closeInventory();
                pluginManager.callEvent(new PlayerQuitEvent(p));
                players.remove(p.getName().toLowerCase(Locale.ROOT));
                p.online = false;
                out("[server] ", p.getName() + " left");
            }
            case "perm" -> {
                if ((p = player(w, 4, "perm <name> <node> true|false")) == null) return;
                if (!w[3].matches("true|false")) error("Usage: perm <name> <node> true|false");
                else {
                    p.permissions.put(w[2].toLowerCase(Locale.ROOT), Boolean.valueOf(w[3]));
                    out("[server] ", p.getName() + ": " + w[2] + " = " + w[3]);
                }
            }
            case "click" -> {
                if ((p = player(w, 3, "click <name> <slot>")) != null) click(p, w[2]);
            }
            case "tab" -> tab(line.stripLeading().split(" ", 3));
            case "papi" -> {
                String[] a = text.split(" ", 3);
                if (a.length < 3) {
                    error("Usage: papi <name> <text>");
                    return;
                }
                Player online = getPlayerExact(a[1]);
                out("[papi] ", PlaceholderAPI.setPlaceholders(online != null ? online
                        : new Offline(a[1], StandInPlayer.offlineId(a[1])), a[2]));
            }
            case "stop" -> stop();
            default -> {
                if (!text.startsWith("@")) {
                    dispatchCommand(console, text);
                    return;
                }
                String[] a = text.substring(1).split("\\s+", 2);
                if ((p = player(new String[] {"@", a[0]}, 2, "")) != null) dispatchCommand(p, a.length > 1 ? a[1] : "");
            }
        }
    }

    /** The online player named by w[1], or null after printing an error. */
    private StandInPlayer player(String[] w, int words, String usage) {
        StandInPlayer p = w.length < words ? null : players.get(w[1].toLowerCase(Locale.ROOT));
        if (p == null) error(w.length < words ? "Usage: " + usage : w[1] + " is not online");
        return p;
    }

    private void click(StandInPlayer p, String slotText) {
        if (p.open == null) {
            error(p.getName() + " has no menu open");
            return;
        }
        int slot = slotText.matches("\\d{1,3}") ? Integer.parseInt(slotText) : -1;
        if (slot < 0 || slot >= p.open.getTopInventory().getSize() + p.own.getSize()) {
            error("No slot " + slotText + " in the view of " + p.getName());
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(p.open, slot);
        pluginManager.callEvent(event);
        ItemStack item = event.getCurrentItem();
        if (!event.isCancelled() && item != null) { // as on a real server, the item moves to the cursor
            event.getClickedInventory().setItem(event.getSlot(), null);
            out("[" + p.getName() + "] ", "took " + item.getAmount() + " x " + item.getType().name().toLowerCase(Locale.ROOT));
        }
    }

    private void tab(String[] w) {
        CommandSender sender = w.length > 1 && w[1].equalsIgnoreCase("console") ? console
                : player(w, 2, "tab <name|console> <partial command line>");
        if (sender == null) return;
        String partial = w.length > 2 ? w[2] : "";
        String[] words = (partial.startsWith("/") ? partial.substring(1) : partial).split(" ", -1);
        String label = words[0].toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        if (words.length == 1) {
            for (String known : commandMap.getKnownCommands().keySet())
                if (!known.contains(":") && known.startsWith(label)) result.add(known);
            Collections.sort(result);
        } else if (commandMap.getCommand(label) != null) {
            result = commandMap.getCommand(label).tabComplete(sender, label, Arrays.copyOfRange(words, 1, words.length));
        }
        out("[tab]", result == null || result.isEmpty() ? "" : " " + String.join(", ", result));
    }

    private void stop() {
        List<JavaPlugin> list = new ArrayList<>(pluginManager.loaded);
        Collections.reverse(list);
        list.forEach(pluginManager::disablePlugin);
        out("[server] ", "stopped");
        running = false;
    }

    private void give(CommandSender sender, String[] a) {
        Player p = a.length < 2 ? null : getPlayerExact(a[0]);
        Material m = a.length < 2 ? null : Material.matchMaterial(a[1]);
        int count = a.length < 3 ? 1 : a[2].matches("\\d{1,6}") ? Integer.parseInt(a[2]) : 0;
        if (a.length < 2) sender.sendMessage("Usage: /give <player> <item> [count]");
        else if (p == null) sender.sendMessage("No player was found: " + a[0]);
        else if (m == null || !m.isItem()) sender.sendMessage("Unknown item: " + a[1]);
        else if (count < 1) sender.sendMessage("Invalid count: " + a[2]);
        else out("[" + p.getName() + "] ", "receives " + count + " x " + m.name().toLowerCase(Locale.ROOT));
    }

    /** The command table; the plug-in reaches it by reflection. */
    public SimpleCommandMap getCommandMap() { return commandMap; }

    /** Paper tells the clients about new commands; nothing to do here. */
    public void syncCommands() {
    }

    @Override
    public StandInPluginManager getPluginManager() { return pluginManager; }

    @Override
    public BukkitScheduler getScheduler() { return scheduler; }

    private List<StandInPlayer> onlinePlayers() {
        synchronized (players) {
            return List.copyOf(players.values());
        }
    }

    @Override
    public List<? extends Player> getOnlinePlayers() { return onlinePlayers(); }

    @Override
    public Player getPlayerExact(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public Player getPlayer(UUID id) {
        return onlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        boolean[] known = {false};
        onMain(() -> {
            String[] w = Arrays.stream(commandLine.split(" ")).filter(s -> !s.isEmpty()).toArray(String[]::new);
            if (w.length == 0) return;
            String label = w[0].toLowerCase(Locale.ROOT).replaceFirst("^/", "");
            Command c = commandMap.getCommand(label);
            if (c == null) {
                sender.sendMessage(sender instanceof Player ? "Unknown command. Type \"/help\" for help." : "Unknown command.");
                return;
            }
            known[0] = true;
            try {
                c.execute(sender, label, Arrays.copyOfRange(w, 1, w.length));
            } catch (Throwable e) {
                sender.sendMessage("An internal error occurred while running this command.");
                report("/" + label + " failed", e);
            }
        });
        return known[0];
    }

    @Override
    public ConsoleCommandSender getConsoleSender() { return console; }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("size must be 9, 18, ... 54, not " + size);
        return new StandInInventory(owner, size, title == null ? "Chest" : title);
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        // Paper also provides this scheduler on a regular, non-Folia server, where its tasks run
        // on the main thread; this stub throws instead of returning one.
        throw new UnsupportedOperationException("the stand-in server is not Folia");
    }
}
