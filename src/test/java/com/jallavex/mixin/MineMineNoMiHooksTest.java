/*
 * Checks the mineminenomi hooks with gura_gura_no_mi capped at 1 and held by Alice. While she
 * holds it, the one-fruit lookup must not return gura, and the world data must list gura as
 * unavailable while mera stays available. Killing Alice must still drop exactly her own gura
 * fruit. Afterwards the lookup again avoids gura, so the exception lasts only for her death.
 */
package com.jallavex.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.jallavex.TestServer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.pixelatedw.mineminenomi.api.helpers.DevilFruitHelper;
import xyz.pixelatedw.mineminenomi.data.world.OneFruitWorldData;

class MineMineNoMiHooksTest {
    private static final ResourceLocation GURA = new ResourceLocation("mineminenomi", "gura_gura_no_mi");

    @TempDir
    Path world;

    @Test
    void mineMineNoMiNeverHandsOutACappedFruitButADyingHolderDropsHerOwn() throws Exception {
        try (TestServer running = TestServer.start(world)) {
            running.run("join Alice", "fruitlimits set gura_gura_no_mi 1", "give Alice mineminenomi:gura_gura_no_mi",
                    "use Alice", "tick 20");
            ServerLevel level = running.server.m_129783_();
            Item gura = ForgeRegistries.ITEMS.getValue(GURA);
            // Asked for gura itself, the lookup must hand back some other item, because gura is at
            // its limit.
            assertNotEquals(gura, DevilFruitHelper.findAvailableOneFruit(level, gura));
            assertFalse(OneFruitWorldData.get().isFruitAvailable(GURA));
            assertTrue(OneFruitWorldData.get().isFruitAvailable(new ResourceLocation("mineminenomi", "mera_mera_no_mi")));

            assertTrue(running.run("kill Alice").contains("Killed Alice"));
            // Collects item entities in a box 18 blocks wide around the origin, from y 55 to 73;
            // exactly one must be there.
            List<ItemEntity> dropped = level.m_45976_(ItemEntity.class, new AABB(-9, 55, -9, 9, 73, 9));
            assertEquals(1, dropped.size());
            assertEquals(gura, dropped.get(0).m_32055_().m_41720_(), "her own fruit, though it is at its limit with her");
            assertNotEquals(gura, DevilFruitHelper.findAvailableOneFruit(level, gura), "only while she dies");
        }
    }
}
