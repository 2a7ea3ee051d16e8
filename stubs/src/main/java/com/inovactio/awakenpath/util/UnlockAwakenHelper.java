// Stand-in for Awaken Path's com.inovactio.awakenpath.util.UnlockAwakenHelper: what a player needs to awaken their fruit.
package com.inovactio.awakenpath.util;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.pixelatedw.mineminenomi.data.entity.devilfruit.DevilFruitCapability;
import xyz.pixelatedw.mineminenomi.data.entity.devilfruit.IDevilFruit;
import xyz.pixelatedw.mineminenomi.items.AkumaNoMiItem;

public final class UnlockAwakenHelper {
    private UnlockAwakenHelper() {
    }

    /** What an awakening needs: a fruit of at least this tier (1 common to 3 rare). */
    public record Rules(int minimumTier) {
        /** Any Devil Fruit may awaken. */
        public static Rules standard() {
            return new Rules(1);
        }
    }

    /** Why {@code player} can't awaken under {@code rules}, or null when they can. */
    @Nullable
    public static Component whyNot(ServerPlayer player, Rules rules) {
        Optional<IDevilFruit> devilFruit = DevilFruitCapability.get(player);
        ResourceLocation fruit = devilFruit.flatMap(IDevilFruit::getDevilFruit).orElse(null);
        if (fruit == null) {
            return Component.m_237113_("You have no Devil Fruit to awaken.");
        }
        if (devilFruit.get().hasAwakenedFruit()) {
            return Component.m_237113_("Your Devil Fruit is already awakened.");
        }
        int tier = ForgeRegistries.ITEMS.getValue(fruit) instanceof AkumaNoMiItem item ? item.getTier() : 0;
        if (tier < rules.minimumTier()) {
            return Component.m_237113_("Your Devil Fruit isn't strong enough to awaken.");
        }
        return null;
    }
}
