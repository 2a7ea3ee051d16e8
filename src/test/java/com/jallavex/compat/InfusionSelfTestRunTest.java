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
        System.setProperty("jallavex.selftest", "infusion");
        try (TestServer running = TestServer.start(world, "infusion", "awakenpath")) {
            String said = running.said();
            assertTrue(said.contains("[SELFTEST] INFUSION PASS"), said);
            assertFalse(said.contains("[SELFTEST] INFUSION FAIL"), said);
            assertFalse(running.server.isRunning(), "the self test stops the server");
        } finally {
            System.clearProperty("jallavex.selftest");
        }
    }
}
