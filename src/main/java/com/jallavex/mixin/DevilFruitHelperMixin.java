/*
 * Mixins into Mine Mine no Mi's DevilFruitHelper, applied with remap false so the target names are
 * matched exactly as written. The return hook on findAvailableOneFruit lets replaceIfCapped keep
 * the chosen fruit, swap it for another or return null. The two respawnDevilFruit hooks surround
 * the whole call with beginReleasing, keyed by the entity's m_20148_(), and endReleasing, so limit
 * checks made during the respawn can see which entity is releasing its fruit.
 */
package com.jallavex.mixin;

import com.jallavex.limits.FruitLimits;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xyz.pixelatedw.mineminenomi.api.helpers.DevilFruitHelper;
import xyz.pixelatedw.mineminenomi.data.entity.devilfruit.IDevilFruit;
import xyz.pixelatedw.mineminenomi.items.AkumaNoMiItem;

/**
 * Replaces capped fruits returned by {@code DevilFruitHelper.findAvailableOneFruit} and marks the
 * entity as releasing its fruit while {@code respawnDevilFruit} runs.
 */
@Mixin(value = DevilFruitHelper.class, remap = false)
public abstract class DevilFruitHelperMixin {

    @Inject(method = "findAvailableOneFruit", at = @At("RETURN"), cancellable = true)
    private static void jallavex$capFruit(Level level, Item item, CallbackInfoReturnable<AkumaNoMiItem> cir) {
        AkumaNoMiItem fruit = cir.getReturnValue();
        // The original result is left untouched when the fruit or the level is null, or when
        // level.m_5776_() is true.
        if (fruit == null || level == null || level.m_5776_()) return;
        // The result of replaceIfCapped, which may be null, becomes the method's return value.
        cir.setReturnValue(FruitLimits.replaceIfCapped(fruit, level.m_213780_()));
    }

    @Inject(method = "respawnDevilFruit", at = @At("HEAD"))
    private static void jallavex$beginRespawn(LivingEntity entity, IDevilFruit devilFruit,
                                              CallbackInfoReturnable<Boolean> cir) {
        // Runs before any of respawnDevilFruit's own code, so the releasing state is set for
        // everything the method calls.
        FruitLimits.beginReleasing(entity.m_20148_());
    }

    @Inject(method = "respawnDevilFruit", at = @At("RETURN"))
    private static void jallavex$endRespawn(LivingEntity entity, IDevilFruit devilFruit,
                                            CallbackInfoReturnable<Boolean> cir) {
        // A RETURN injection is placed at every return point of respawnDevilFruit, so the state
        // set at HEAD is ended whichever path returns.
        FruitLimits.endReleasing();
    }
}
