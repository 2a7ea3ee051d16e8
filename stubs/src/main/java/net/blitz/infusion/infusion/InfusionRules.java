// Stand-in for Infusion no Mi's net.blitz.infusion.infusion.InfusionRules: freeing a fruit's registration.
package net.blitz.infusion.infusion;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class InfusionRules {
    private static final Logger LOGGER = LogManager.getLogger();

    private InfusionRules() {
    }

    /** Frees {@code fruit} for a new infusion; {@code by} is the player who caused it, if any. */
    public static void releaseFruit(ResourceLocation fruit, @Nullable Player by, String reason) {
        InfusedFruitsData data = InfusedFruitsData.get();
        if (data == null || data.get(fruit) == null) {
            return;
        }
        data.release(fruit);
        LOGGER.info("{} released{}: {}", fruit, by == null ? "" : " by " + by.m_36316_().getName(), reason);
    }
}
