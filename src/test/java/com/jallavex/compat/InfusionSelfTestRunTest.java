/*
 * Runs the infusion self test on a world that already holds two infused weapons, using three
 * server starts on one temp world. The first start gives Alice and Bob one infused weapon each;
 * Alice stores hers in a chest and Bob leaves carrying his. The second start sets the
 * jallavex.selftest property to "infusion" and checks the pass line and that the run stops the
 * server. The third start checks that both weapons are still listed with their earlier places.
 */
package com.jallavex.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.jallavex.TestServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InfusionSelfTestRunTest {
    @TempDir
    Path world;

    @Test
    void theInfusionSelfTestPassesAndStopsTheServer() throws Exception {
        try (TestServer running = TestServer.start(world, "infusion", "awakenpath")) {
            running.run("join Alice op", "join Bob", "tp Bob 10 64 10");
            InfusionCompatTest.infuse(running, "Alice", "zou_zou_no_mi");
            running.run("tick 40", "setblock 2 64 2 minecraft:chest", "store Alice 2 64 2");
            InfusionCompatTest.infuse(running, "Bob", "ryu_ryu_no_mi_allosaurus");
            running.run("tick 40", "leave Bob");
        }
        // Set only around the second start so that start runs the self test; the finally clears it
        // so a failed assertion cannot carry the property into the third start or other tests.
        System.setProperty("jallavex.selftest", "infusion");
        try (TestServer running = TestServer.start(world, "infusion", "awakenpath")) {
            String said = running.said();
            assertTrue(said.contains("[SELFTEST] INFUSION PASS"), said);
            assertFalse(said.contains("[SELFTEST] INFUSION FAIL"), said);
            assertFalse(running.server.isRunning(), "the self test stops the server");
        } finally {
            System.clearProperty("jallavex.selftest");
        }
        try (TestServer running = TestServer.start(world, "infusion", "awakenpath")) {
            // Bob joins and ticks before the listing, so both the chest-held and the carried
            // weapon must show up with the places given before the self test ran.
            String users = running.run("join Bob", "tick 20", "fruitlimits users zou_zou_no_mi",
                    "fruitlimits users ryu_ryu_no_mi_allosaurus");
            assertTrue(users.contains("(in a container at 2 64 2)") && users.contains("(with Bob)"),
                    "real weapons outlive the self test: " + users);
        }
    }
}
