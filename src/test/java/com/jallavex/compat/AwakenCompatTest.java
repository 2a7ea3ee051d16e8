/*
 * Checks awakening caps with the infusion and awakenpath mods loaded. The awaken console line
 * tries to awaken a player's fruit, and the server allows it, refuses it with a reason, or lets it
 * through when forced. The test reads jallavex_users.dat straight from the world folder to prove
 * an awakening is saved at once. A second test shows that a fruit awakened while its record was
 * cleared is found again at join.
 */
package com.jallavex.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import com.jallavex.TestServer;
import com.jallavex.data.FruitUsersData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.pixelatedw.mineminenomi.data.entity.devilfruit.DevilFruitCapability;

class AwakenCompatTest {
    @TempDir
    Path world;

    @Test
    void awakeningsAreCappedPerFruitAndInAllUnlessForcedAndSavedAtOnce() throws Exception {
        try (TestServer running = TestServer.start(world, "infusion", "awakenpath")) {
            running.run("join Alice op", "join Bob", "join Carol", "join Dave",
                    "give Alice mineminenomi:gomu_gomu_no_mi", "use Alice", "give Bob mineminenomi:gomu_gomu_no_mi", "use Bob",
                    "give Carol mineminenomi:mera_mera_no_mi", "use Carol", "give Dave mineminenomi:gura_gura_no_mi", "use Dave",
                    "tick 20");
            // Alice takes gomu's only awakening slot at the default limit of 1. The NBT file
            // already lists the fruit in her UUID's Awakened list, before any later tick could
            // save it.
            assertTrue(running.run("awaken Alice").contains("[to Alice] Your Devil Fruit has awakened!"));
            CompoundTag users = NbtIo.m_128937_(world.resolve("data/jallavex_users.dat").toFile()).m_128469_("data").m_128469_("Users");
            assertEquals("mineminenomi:gomu_gomu_no_mi", users.m_128469_(running.player("Alice").m_20148_().toString())
                    .m_128437_("Awakened", 8).m_128778_(0), "saved at once");

            // Bob is refused because gomu's single slot is taken. A second try within 5 minutes
            // prints nothing to him, and force ignores the cap.
            String said = running.run("awaken Bob");
            assertTrue(said.contains("[to Bob] Your fruit stirs, but every awakening of Gomu Gomu no Mi is taken."));
            assertFalse(said.contains("awakened!"));
            assertFalse(running.run("awaken Bob").contains("[to Bob]"), "told at most every 5 minutes");
            assertTrue(running.run("awaken Bob force").contains("[to Bob] Your Devil Fruit has awakened!"));
            // A per-fruit limit of 0 blocks mera outright. Total 2 is already reached by Alice and
            // Bob, so Dave's gura is refused under the server-wide cap.
            assertTrue(running.run("fruitlimits awakening set mera_mera_no_mi 0", "awaken Carol")
                    .contains("[to Carol] Mera Mera no Mi can't be awakened on this server."));
            assertTrue(running.run("fruitlimits awakening total 2", "awaken Dave")
                    .contains("[to Dave] Your fruit stirs, but this server already has all the awakened users it allows."));
        }
    }

    @Test
    void anAwakenedFruitIsRecordedAtJoin() throws Exception {
        try (TestServer running = TestServer.start(world, "infusion", "awakenpath")) {
            running.run("join Alice op", "give Alice mineminenomi:gomu_gomu_no_mi", "use Alice");
            UUID alice = running.player("Alice").m_20148_();
            // The capability is marked awakened and the stored record is cleared while she is
            // away, so only the check at join can bring back the 1/1 row.
            DevilFruitCapability.get(running.player("Alice")).ifPresent(fruit -> fruit.setAwakenedFruit(true));
            running.run("leave Alice");
            FruitUsersData.get(running.server).users().get(alice).awakened.clear();
            assertTrue(running.run("join Alice", "fruitlimits awakening").contains("Gomu Gomu no Mi: 1/1 - Alice"));
        }
    }
}
