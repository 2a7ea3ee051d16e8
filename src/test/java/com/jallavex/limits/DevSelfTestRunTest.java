/*
 * Starts a server with the jallavex.selftest property set to "true" and checks that the output
 * holds the pass line and no fail line, and that the self test has stopped the server by the time
 * start returns.
 */
package com.jallavex.limits;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.jallavex.TestServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DevSelfTestRunTest {
    @TempDir
    Path world;

    @Test
    void theSelfTestPassesAndStopsTheServer() throws Exception {
        System.setProperty("jallavex.selftest", "true");
        try (TestServer running = TestServer.start(world)) {
            String said = running.said();
            assertTrue(said.contains("[SELFTEST] PASS"), said);
            assertFalse(said.contains("[SELFTEST] FAIL"), said);
            assertFalse(running.server.isRunning(), "the self test stops the server");
        } finally {
            // Cleared in finally so the property never reaches later tests, even when an assertion
            // fails.
            System.clearProperty("jallavex.selftest");
        }
    }
}
