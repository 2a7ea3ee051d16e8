package com.jallavex;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Starts the stand-in server the way the start command does, on a world folder, and runs console lines on it.
 * Everything the server says, log lines included, is kept so a test can read it.
 */
public final class TestServer implements AutoCloseable {
    private static final ByteArrayOutputStream SAID = new ByteArrayOutputStream();

    static {
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                synchronized (SAID) {
                    SAID.write(b);
                }
            }
        }, true, StandardCharsets.UTF_8));
    }

    public final MinecraftServer server;

    private TestServer(MinecraftServer server) {
        this.server = server;
    }

    /** Loads the mods (with the optional ones given, as -Dmods does) and starts a server on the world folder. */
    public static TestServer start(Path world, String... optionalMods) throws Exception {
        System.setProperty("mods", String.join(",", optionalMods));
        Main.loadMods();
        MinecraftServer server = new MinecraftServer(world.toFile(), System.out);
        TestServer running = new TestServer(server);
        running.said();
        server.start();
        return running;
    }

    /** Runs console lines and returns what the server said meanwhile. */
    public String run(String... lines) {
        said();
        for (String line : lines) {
            Main.handle(server, line);
        }
        return said();
    }

    /** What the server said since the last call. */
    public String said() {
        System.out.flush();
        synchronized (SAID) {
            String text = SAID.toString(StandardCharsets.UTF_8);
            SAID.reset();
            return text;
        }
    }

    public ServerPlayer player(String name) {
        return server.m_6846_().getPlayerByName(name);
    }

    @Override
    public void close() {
        if (server.isRunning()) {
            server.m_7570_(false);
        }
        server.stop();
    }
}
