/*
 * Checks that fruit limits reach the client side and change what it shows and does. Each test
 * drives a TestServer with console lines in a fresh JUnit world folder. One test counts the
 * packets sent to a player on the jallavex main channel and reads ClientCapsCache after a join and
 * after a limit change. The others hand Alice an item through hold and read the tooltip or use
 * lines the server prints. The start helper must run before hold, so that Alice and Bob exist and
 * Bob already counts as a user.
 */
package com.jallavex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.jallavex.TestServer;
import com.jallavex.limits.ClientCapsCache;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FruitLimitsClientTest {
    /**
     * Key for reading ClientCapsCache; before any set command it reports the default limit of 2.
     */
    private static final ResourceLocation GOMU = new ResourceLocation("mineminenomi", "gomu_gomu_no_mi");

    @TempDir
    Path world;

    /**
     * Counts every packet in the player's f_8906_ sent list that is a SimpleChannel.Encoded on
     * jallavex:main. The count only grows, so tests compare it before and after a command rather
     * than against a fixed number.
     */
    private static long capsSent(ServerPlayer player) {
        return player.f_8906_.sent().stream().filter(packet -> packet instanceof SimpleChannel.Encoded encoded
                && encoded.channel().equals(new ResourceLocation("jallavex", "main"))).count();
    }

    // Alice is the local client; Gomu Gomu no Mi is full with Bob and Mera Mera no Mi is banned.
    private TestServer start() throws Exception {
        // Limit 1 makes gomu full with Bob's eaten copy while Alice holds none, mera is banned,
        // and the 20 ticks let the server record Bob as a user before any test looks.
        TestServer running = TestServer.start(world);
        running.run("join Alice", "join Bob", "fruitlimits set gomu_gomu_no_mi 1", "fruitlimits ban mera_mera_no_mi",
                "give Bob mineminenomi:gomu_gomu_no_mi", "use Bob", "tick 20");
        return running;
    }

    /**
     * Puts the stack at index 0 through Alice's m_150109_().m_6836_, replacing what was there. It
     * returns only what the server printed while the line ran, because run discards earlier output
     * first.
     */
    private static String hold(TestServer running, ItemStack stack, String line) {
        running.player("Alice").m_150109_().m_6836_(0, stack);
        return running.run(line);
    }

    private static ItemStack fruit(String name) {
        return new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("mineminenomi", name)));
    }

    @Test
    void theCapsReachTheLocalClientOnJoinAndOnEveryChange() throws Exception {
        try (TestServer running = TestServer.start(world)) {
            running.run("join Alice");
            ServerPlayer alice = running.player("Alice");
            long sent = capsSent(alice);
            // Packets must already have been sent right after the join, and the cache must hold
            // the default of 2 before any limit is set.
            assertTrue(sent > 0 && ClientCapsCache.hasData());
            assertEquals(2, ClientCapsCache.limit(GOMU));
            // Changing the limit must send at least one more packet, after which the cache reads
            // the new value of 1.
            running.run("fruitlimits set gomu_gomu_no_mi 1");
            assertTrue(capsSent(alice) > sent);
            assertEquals(1, ClientCapsCache.limit(GOMU));
        }
    }

    @Test
    void tooltipsShowUsersFullnessBansAndOwners() throws Exception {
        try (TestServer running = start()) {
            // With limit 1 and Bob's copy, gomu reads 1/1 and adds the no-copies line; kame has no
            // users and the default limit, so it reads 0/2 without that line.
            String said = hold(running, fruit("gomu_gomu_no_mi"), "tooltip Alice");
            assertTrue(said.contains("[tooltip] Users: 1/1") && said.contains("[tooltip] No copies left. It returns when a user loses it."));
            said = hold(running, fruit("kame_kame_no_mi"), "tooltip Alice");
            assertTrue(said.contains("[tooltip] Users: 0/2") && !said.contains("No copies"));
            assertTrue(hold(running, fruit("mera_mera_no_mi"), "tooltip Alice").contains("[tooltip] Banned on this server"));
            ItemStack sword = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("iron_sword")));
            // The test sets an owner name tag and a nested infusion compound naming a fruit on a
            // plain sword, and expects the owner line in the tooltip.
            sword.m_41784_().m_128359_("jallavex_owner_name", "Bob");
            sword.m_41698_("infusion").m_128359_("fruit", "mineminenomi:zou_zou_no_mi");
            assertTrue(hold(running, sword, "tooltip Alice").contains("[tooltip] Belongs to Bob"));
        }
    }

    @Test
    void theClientDoesNotTryToEatABannedOrAnotherOnesFullFruit() throws Exception {
        try (TestServer running = start()) {
            // Printed when Alice's client declines to send the use. Banned mera and gomu, which is
            // full with Bob, both give it; kame has free slots and is used.
            String refused = "Alice's client didn't send the right-click";
            assertTrue(hold(running, fruit("mera_mera_no_mi"), "use Alice").contains(refused));
            assertTrue(hold(running, fruit("gomu_gomu_no_mi"), "use Alice").contains(refused));
            assertTrue(hold(running, fruit("kame_kame_no_mi"), "use Alice").contains("Alice used"));
            // Limit 1 plus 20 ticks makes kame full with Alice's own copy, yet she may still use
            // it, so fullness only blocks a fruit when others hold the copies.
            running.run("fruitlimits set kame_kame_no_mi 1", "tick 20");
            assertTrue(hold(running, fruit("kame_kame_no_mi"), "use Alice").contains("Alice used"), "her own full fruit");
        }
    }
}
