/*
 * Checks the work done at server start over three starts on one world. The first start keeps one
 * fruit per world on so Mine Mine no Mi records Alice's gomu. The users file and Alice's player
 * file are then deleted and the disable key set to true, so the second start can only learn of her
 * through the import; it also turns one fruit per world to NONE and saves that in Mine Mine no
 * Mi's file. Bob's player file is then edited while offline, and the third start shows that the
 * import does not repeat while saved player files are still scanned.
 */
package com.jallavex.limits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import com.jallavex.TestServer;
import com.jallavex.data.FruitUsersData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.pixelatedw.mineminenomi.config.AbilitiesConfig;
import xyz.pixelatedw.mineminenomi.config.ServerConfig;

class ServerStartTest {
    private static final ResourceLocation GOMU = new ResourceLocation("mineminenomi", "gomu_gomu_no_mi");
    private static final ResourceLocation MERA = new ResourceLocation("mineminenomi", "mera_mera_no_mi");
    private static final ResourceLocation YAMI = new ResourceLocation("mineminenomi", "yami_yami_no_mi");

    @TempDir
    Path world;

    /**
     * Offline-mode UUID for the name, matching the file names under playerdata.
     */
    private static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void startImportsOneFruitOwnersOnceScansPlayerFilesAndTurnsOneFruitPerWorldOff() throws Exception {
        Path config = world.resolve("serverconfig/jallavex-server.toml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "disableMineMineNoMiOneFruitPerWorld = false\n");
        try (TestServer running = TestServer.start(world)) {
            running.run("join Alice", "give Alice mineminenomi:gomu_gomu_no_mi", "use Alice");
            // With the disable key false, Mine Mine no Mi's setting stays at SIMPLE.
            assertEquals(ServerConfig.OneFruitPerWorldLogic.SIMPLE, AbilitiesConfig.ONE_FRUIT_PER_WORLD.get());
        }
        // Deleting both files leaves Mine Mine no Mi's own record as the only source of Alice's
        // gomu.
        Files.delete(world.resolve("data/jallavex_users.dat"));
        Files.delete(world.resolve("playerdata/" + id("Alice") + ".dat"));
        Files.writeString(config, Files.readString(config).replace("disableMineMineNoMiOneFruitPerWorld = false",
                "disableMineMineNoMiOneFruitPerWorld = true"));

        try (TestServer running = TestServer.start(world)) {
            // The message gives the count of imported users, here only Alice.
            assertTrue(running.said().contains("Imported 1 Devil Fruit users from One Fruit per World."));
            assertEquals(Set.of(GOMU), FruitUsersData.get(running.server).users().get(id("Alice")).fruits);
            // Alice is offline at this point, yet gomu counts 1, so the counts are built at start
            // from the imported record.
            assertEquals(1, FruitLimits.count(GOMU), "the counts are redone at start");
            assertEquals(ServerConfig.OneFruitPerWorldLogic.NONE, AbilitiesConfig.ONE_FRUIT_PER_WORLD.get());
            assertTrue(Files.readString(world.resolve("serverconfig/mineminenomi-server.toml"))
                    .contains("oneFruitPerWorld = \"NONE\""), "and saved in Mine Mine no Mi's file");
            running.run("join Alice", "join Bob", "give Bob mineminenomi:mera_mera_no_mi", "use Bob");
        }
        // Bob's saved player file gets the Yami power and awakened flags set in his devil fruit
        // capability while no server runs, so only a file scan can see them.
        File bob = world.resolve("playerdata/" + id("Bob") + ".dat").toFile();
        CompoundTag saved = NbtIo.m_128937_(bob);
        CompoundTag devilFruit = saved.m_128469_("ForgeCaps").m_128469_("mineminenomi:devil_fruit");
        devilFruit.m_128379_("hasYamiPower", true);
        devilFruit.m_128379_("hasAwakenedFruit", true);
        NbtIo.m_128944_(saved, bob);

        try (TestServer running = TestServer.start(world)) {
            assertFalse(running.said().contains("Imported"), "the import runs once per world");
            // Gomu counts 0 because the import that first gave Alice gomu does not run again.
            assertEquals(0, FruitLimits.count(GOMU), "Alice is not imported again");
            FruitUsersData.UserRecord record = FruitUsersData.get(running.server).users().get(id("Bob"));
            // Bob is offline, so mera plus Yami and the awakened mera can only come from reading
            // his edited player file.
            assertEquals(Set.of(MERA, YAMI), record.fruits, "the offline player's file is read");
            assertEquals(Set.of(MERA), record.awakened);
            assertEquals(1, FruitLimits.count(YAMI));
        }
    }
}
