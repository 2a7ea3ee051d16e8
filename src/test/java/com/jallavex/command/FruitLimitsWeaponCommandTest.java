/*
 * Covers the users and releaseweapon subcommands for fruit-infused weapons, with the infusion mod
 * loaded through TestServer.start. The helper infuses a sword on the ground and reads the weapon's
 * UUID from FruitUsersData, and the tests match its first eight characters in the printed output.
 */
package com.jallavex.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import com.jallavex.TestServer;
import com.jallavex.data.FruitUsersData;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FruitLimitsWeaponCommandTest {
    @TempDir
    Path world;

    /** Alice infuses an iron sword with a Zou Zou no Mi on the ground; returns the weapon's id prefix. */
    private static String infuseOnTheGround(TestServer running) {
        // The sword and then the fruit are dropped, and ticks pass so the infusion finishes and
        // the weapon gets recorded; exactly one record must exist afterwards.
        running.run("join Alice op", "give Alice minecraft:iron_sword", "use Alice", "drop Alice",
                "give Alice mineminenomi:zou_zou_no_mi", "drop Alice", "tick 2", "tick 20");
        Map<UUID, FruitUsersData.WeaponRecord> weapons = FruitUsersData.get(running.server).weapons();
        assertEquals(1, weapons.size());
        return weapons.keySet().iterator().next().toString().substring(0, 8);
    }

    @Test
    void usersListsInfusedWeaponsWithTheirHolderAmongTheNames() throws Exception {
        try (TestServer running = TestServer.start(world, "infusion")) {
            String id = infuseOnTheGround(running);
            running.run("join Bob", "give Bob mineminenomi:zou_zou_no_mi", "use Bob", "tick 20");
            // The weapon takes one of zou's two slots, so Bob's eaten copy makes the fruit full.
            // The weapon row names the player carrying it.
            assertEquals("Zou Zou no Mi: 2/2 users (full)\n  Bob, infused weapon #" + id + " (with Alice)\n",
                    running.run("fruitlimits users zou_zou_no_mi"));
        }
    }

    @Test
    void releaseweaponFreesTheWeaponByItsSuggestedPrefix() throws Exception {
        try (TestServer running = TestServer.start(world, "infusion")) {
            String id = infuseOnTheGround(running);
            assertEquals("Suggestions: " + id + "\n", running.run("suggest fruitlimits releaseweapon "));
            // A prefix matching no weapon is reported. An uppercase four-character prefix still
            // finds the weapon, so matching ignores case and needs only the leading characters.
            assertEquals("No infused weapon #zzzz\n", running.run("fruitlimits releaseweapon zzzz"));
            String prefix = id.substring(0, 4).toUpperCase();
            assertEquals("Released infused weapon #" + prefix + " (Zou Zou no Mi). If the weapon still exists, it counts again when seen.\n",
                    running.run("fruitlimits releaseweapon " + prefix));
            // Release removes both the weapon record and its owner entry, and the slot opens
            // again.
            assertTrue(FruitUsersData.get(running.server).weapons().isEmpty());
            assertTrue(FruitUsersData.get(running.server).weaponOwners().isEmpty());
            assertEquals("Zou Zou no Mi: 0/2 users (2 slots open)\n", running.run("fruitlimits check zou_zou_no_mi"));
        }
    }
}
