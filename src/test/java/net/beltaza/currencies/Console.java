package net.beltaza.currencies;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * The stand-in server in-process, with the plug-in's built classes, driven by console lines as a
 * person would type them.
 */
final class Console {

    final File root;
    private final List<String> out = new CopyOnWriteArrayList<>();
    StandInServer server;
    private boolean running;

    Console(File root) {
        this.root = root;
    }

    Console start() {
        server = new StandInServer(root, out::add);
        server.start(List.of(new File("target/classes")));
        running = true;
        // Currency commands are registered a tick after the start.
        server.ticks(2);
        return this;
    }

    void stop() {
        if (running) server.shutdown();
        running = false;
    }

    /** Runs one line, lets work queued for the next ticks run, and returns what was printed. */
    String run(String line) {
        int from = out.size();
        server.run(line);
        server.ticks(3);
        return String.join("\n", out.subList(from, out.size()));
    }

    String all() {
        return String.join("\n", out);
    }

    File file(String name) {
        return new File(root, "plugins/SKCurrencies/" + name);
    }

    String read(String name) {
        try {
            return Files.readString(file(name).toPath());
        } catch (IOException e) {
            return "";
        }
    }

    /** Writes a file into the plug-in's folder, as an admin editing it would. */
    Console write(String name, String text) throws IOException {
        file(name).getParentFile().mkdirs();
        Files.writeString(file(name).toPath(), text, StandardCharsets.UTF_8);
        return this;
    }

    /** Saves run on the plug-in's writer thread, so their result is waited for. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        if (!condition.getAsBoolean()) fail("timed out");
    }
}
