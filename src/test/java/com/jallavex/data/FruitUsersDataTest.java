/*
 * Checks that fruit user records are saved with the world and read back on the next start from the
 * mod's own data, not from player files. Only a player who ate a fruit gets a stored record, and
 * it keeps the name, the fruit set and lastSeen.
 */
package com.jallavex.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import com.jallavex.TestServer;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FruitUsersDataTest {
    @TempDir
    Path world;

    @Test
    void theUsersSurviveARestart() throws Exception {
        UUID alice;
        long lastSeen;
        try (TestServer running = TestServer.start(world)) {
            // Bob joins but eats nothing, so he is the case that must not be stored.
            running.run("join Alice", "join Bob", "give Alice mineminenomi:gomu_gomu_no_mi", "use Alice", "tick 20");
            alice = running.player("Alice").m_20148_();
            lastSeen = FruitUsersData.get(running.server).users().get(alice).lastSeen;
        }
        // Every player file is deleted between starts, so the second start can only get Alice's
        // record from the saved user data.
        try (Stream<Path> files = Files.list(world.resolve("playerdata"))) {
            for (Path file : files.toList()) {
                Files.delete(file);
            }
        }
        try (TestServer running = TestServer.start(world)) {
            FruitUsersData.UserRecord record = FruitUsersData.get(running.server).users().get(alice);
            assertEquals(Set.of(alice), FruitUsersData.get(running.server).users().keySet(), "users without fruits aren't stored");
            assertEquals("Alice", record.name);
            assertEquals(Set.of(new ResourceLocation("mineminenomi", "gomu_gomu_no_mi")), record.fruits);
            // lastSeen may stay the same or move forward across the restart, so the check only
            // requires it not to go back.
            assertTrue(record.lastSeen >= lastSeen);
            // Alice's gomu counts as 1 of the default limit of 2.
            assertTrue(running.run("fruitlimits check gomu_gomu_no_mi").contains("1/2"));
        }
    }
}
