/*
 * Checks banned fruits through edits to the config file and the ban command. A ban takes an eaten
 * fruit's power once and makes a held copy crumble. A new copy is refused. A dropped copy is
 * rerolled into another fruit of tier 2, or never appears when rerolling is off. Bans also apply
 * at login, and a Yami user loses the whole power in one message.
 */
package com.jallavex.limits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.jallavex.TestServer;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.pixelatedw.mineminenomi.items.AkumaNoMiItem;

class FruitBansTest {
    @TempDir
    Path world;

    /**
     * Finds item entities in a box 18 blocks wide around the world origin from y 55 to 73, which
     * is where the tests look for dropped fruits.
     */
    private static List<ItemEntity> itemsAround(TestServer running) {
        return running.server.m_129783_().m_45976_(ItemEntity.class, new AABB(-9, 55, -9, 9, 73, 9));
    }

    /**
     * Edits the config on disk by plain text replacement, so it needs the file to still hold
     * "bannedFruits = []" and "rerollCappedFruits = true" as written; otherwise the replace does
     * nothing. The change is only read on a later tick.
     */
    private void ban(String fruit, boolean reroll) throws Exception {
        Path file = world.resolve("serverconfig/jallavex-server.toml");
        Files.writeString(file, Files.readString(file).replace("bannedFruits = []", "bannedFruits = [\"" + fruit + "\"]")
                .replace("rerollCappedFruits = true", "rerollCappedFruits = " + reroll));
    }

    @Test
    void aBannedFruitIsTakenOnceASecondRefusedAndRerolled() throws Exception {
        try (TestServer running = TestServer.start(world)) {
            running.run("join Alice", "join Bob", "give Bob mineminenomi:mera_mera_no_mi", "use Bob",
                    "give Bob mineminenomi:mera_mera_no_mi");
            ban("mera_mera_no_mi", true);
            // A single 20-tick run both reloads the ban and applies it: Bob loses his eaten mera
            // and the copy he still holds crumbles.
            String said = running.run("tick 20");
            assertTrue(said.contains("[to Bob] The Mera Mera no Mi is banned on this server: its power has left you."));
            assertTrue(said.contains("[to Bob] The Mera Mera no Mi is banned on this server and crumbles away."));

            said = running.run("give Bob mineminenomi:mera_mera_no_mi", "use Bob", "drop Bob");
            // A banned fruit shows 0/2 users, yet it is refused with the same message as a full
            // one.
            assertTrue(said.contains("[to Bob] The world cannot hold another Mera Mera no Mi (0/2 users)."));
            AkumaNoMiItem dropped = (AkumaNoMiItem) itemsAround(running).get(0).m_32055_().m_41720_();
            // The fruit that lands is no longer mera; the replacement must be of tier 2.
            assertEquals(2, dropped.getTier());
            assertNotEquals("mera_mera_no_mi", dropped.getRegistryKey().m_135815_());
        }
    }

    @Test
    void bansApplyAtLoginAndABannedDropWithoutRerollVanishes() throws Exception {
        try (TestServer running = TestServer.start(world)) {
            running.run("join Alice", "give Alice mineminenomi:gomu_gomu_no_mi", "use Alice",
                    "give Alice mineminenomi:gomu_gomu_no_mi", "leave Alice");
            ban("gomu_gomu_no_mi", false);
            // The ban is written while Alice is offline; one tick reloads it and her join then
            // applies it at login, taking the eaten power and the held copy.
            String said = running.run("tick", "join Alice");
            assertTrue(said.contains("[to Alice] The Gomu Gomu no Mi is banned on this server: its power has left you."));
            assertTrue(said.contains("[to Alice] The Gomu Gomu no Mi is banned on this server and crumbles away."));
            assertTrue(running.run("give Alice mineminenomi:gomu_gomu_no_mi", "drop Alice").contains("Alice threw 1"));
            // The drop is reported as thrown, but with rerolling off no item entity is found in
            // the box.
            assertTrue(itemsAround(running).isEmpty(), "with rerollCappedFruits = false it never enters the world");
        }
    }

    @Test
    void aBannedYamiTakesTheWholeDevilFruitPowerOnce() throws Exception {
        try (TestServer running = TestServer.start(world)) {
            running.run("join Lee", "give Lee mineminenomi:ope_ope_no_mi", "use Lee", "give Lee mineminenomi:yami_yami_no_mi",
                    "use Lee", "tick 20");
            String said = running.run("fruitlimits ban yami_yami_no_mi", "tick 60");
            // Splitting with limit -1 keeps trailing empty parts, so parts minus one is the exact
            // count of the phrase: Lee held Ope under Yami yet is told only once.
            assertEquals(1, said.split("its power has left you", -1).length - 1, said);
            assertTrue(FruitLimits.fruitsOf(running.player("Lee")).isEmpty());
            assertTrue(running.run("fruitlimits check yami_yami_no_mi").contains("Yami Yami no Mi: 0/2 users"));
        }
    }
}
