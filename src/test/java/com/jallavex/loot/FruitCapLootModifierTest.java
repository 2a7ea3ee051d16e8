/*
 * Runs a test server in a fresh world folder, has a player named Alice join, and bans or caps
 * Devil Fruits through fruitlimits commands. It then checks what the wooden box loot table gives
 * her by reading the loot command's reply as text. The first test leaves one tier-1 fruit free
 * after capping the other. The second narrows the free fruits down to none, then back to one, and
 * finally turns rerollCappedFruits off in the server config file.
 */
package com.jallavex.loot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.jallavex.TestServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.pixelatedw.mineminenomi.init.ModValues;
import xyz.pixelatedw.mineminenomi.items.AkumaNoMiItem;

class FruitCapLootModifierTest {
    /**
     * The loot command's reply names what Alice received, and the assertions match that reply as
     * text.
     */
    private static final String BOX = "loot give Alice loot mineminenomi:dfboxes/wooden_box";

    /**
     * JUnit makes a new directory for each test and uses it as the world folder, so bans, limits
     * and config edits don't carry into the other test.
     */
    @TempDir
    Path world;

    // Bans every fruit of the tier, or of every tier for 0.
    private static void ban(TestServer running, int tier) {
        ModValues.DEVIL_FRUITS.stream().filter(fruit -> tier == 0 || fruit.getTier() == tier)
                .forEach(fruit -> running.run("fruitlimits ban " + fruit.getRegistryKey()));
    }

    @Test
    void aCappedOrBannedBoxFruitBecomesAFreeFruitOfItsTier() throws Exception {
        try (TestServer running = TestServer.start(world)) {
            running.run("join Alice");
            ban(running, 1);
            // Gomu and kame are the only tier-1 fruits left unbanned. Gomu's limit becomes 1 and
            // Alice uses one, which puts gomu at its limit and leaves kame as the sole free tier-1
            // fruit.
            running.run("fruitlimits unban gomu_gomu_no_mi", "fruitlimits unban kame_kame_no_mi",
                    "fruitlimits set gomu_gomu_no_mi 1", "give Alice mineminenomi:gomu_gomu_no_mi", "use Alice", "tick 20");
            // Each of the eight rolls must give kame, so the result can't rest on a single roll.
            for (int roll = 0; roll < 8; roll++) {
                assertTrue(running.run(BOX).contains("Gave 1 [Kame Kame no Mi] to Alice"));
            }
        }
    }

    @Test
    void withoutAFreeFruitOfItsTierAnyFreeFruitElseNothing() throws Exception {
        try (TestServer running = TestServer.start(world)) {
            running.run("join Alice");
            ban(running, 1);
            running.run(BOX);
            AkumaNoMiItem given = (AkumaNoMiItem) running.player("Alice").m_150109_().m_8020_(0).m_41720_();
            // Every tier-1 fruit is banned, so the box must give a fruit of another tier. The cast
            // to AkumaNoMiItem fails the test if the box gave anything else.
            assertNotEquals(1, given.getTier(), "any free fruit of another tier");

            ban(running, 0);
            assertTrue(running.run(BOX).contains("Gave no items to Alice"), "no free fruit at all");

            running.run("fruitlimits unban mera_mera_no_mi");
            assertTrue(running.run(BOX).contains("Gave 1 [Mera Mera no Mi] to Alice"));
            Path file = world.resolve("serverconfig/jallavex-server.toml");
            // The config text is edited directly. If the file doesn't contain exactly
            // "rerollCappedFruits = true", replace changes nothing and the last assertion fails.
            Files.writeString(file, Files.readString(file).replace("rerollCappedFruits = true", "rerollCappedFruits = false"));
            running.run("tick");
            // trim drops surrounding whitespace, so the whole reply must equal the no-items
            // message.
            assertEquals("Gave no items to Alice", running.run(BOX).trim(), "rerollCappedFruits = false removes it");
        }
    }
}
