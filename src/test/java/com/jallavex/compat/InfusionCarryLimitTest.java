/*
 * Checks that a player may carry only one infused weapon. Alice walks onto Carol's dropped weapon
 * and is refused, with the warning shown at most once in 3 seconds. In creative she can pick it
 * up. Back in survival the other player's weapon drops, while her own stays at index 0.
 */
package com.jallavex.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.jallavex.TestServer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InfusionCarryLimitTest {
    @TempDir
    Path world;

    @Test
    void pickupsPastTheLimitAreRefusedAndTheExcessDropsKeepingTheOwnWeapon() throws Exception {
        try (TestServer running = TestServer.start(world, "infusion", "awakenpath")) {
            running.run("join Alice op", "join Carol", "tp Carol 20 64 20");
            InfusionCompatTest.infuse(running, "Alice", "zou_zou_no_mi");
            InfusionCompatTest.infuse(running, "Carol", "uma_uma_no_mi");
            running.run("tp Carol 30 64 30", "tick 40");
            String said = running.run("tp Alice 20 64 20", "tick 59");
            // 59 ticks is just under 3 seconds, so exactly one warning appears and split yields 2
            // parts.
            assertEquals(2, said.split("\\[to Alice, above the hotbar] You can carry only one Devil Fruit weapon."
                    + " Leave one in a chest to take this one.").length, "warned once in 3 seconds: " + said);
            Inventory inventory = running.player("Alice").m_150109_();

            running.run("gamemode creative Alice", "tick");
            // In creative the refusal is skipped, so she carries two weapons.
            assertEquals(2, InfusionCarryLimit.carried(running.player("Alice")), "a creative player picks it up");
            // Selecting index 1 makes her hold Carol's weapon, and switching to survival drops it
            // as the excess.
            said = running.run("select Alice 1", "gamemode survival Alice", "tick 20");
            assertTrue(said.contains("[to Alice] You can carry only one Devil Fruit weapon. The Iron Sword slips from your grasp."));
            assertEquals(new ResourceLocation("mineminenomi", "zou_zou_no_mi"), InfusionCompat.infusedFruit(inventory.m_8020_(0)));
            assertNull(InfusionCompat.infusedFruit(inventory.m_8020_(1)), "the held weapon of another drops, the own one stays");
        }
    }
}
