package com.jallavex.zmixin;

import com.jallavex.compat.ZitoenCompat;
import com.jallavex.limits.FruitLimits;

import net.minecraft.entity.item.ItemEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.server.ServerWorld;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks Zitoen's natural fusion of dropped items, which creates an infused blade
 * without going through {@code infuseWeapon}. The fusion is cancelled when the
 * fruit is capped and infusion blocking is enabled.
 */
@Pseudo
@Mixin(targets = "net.Zitoen.zitoenpiece.blades.df.NaturalFusionHandler", remap = false)
public abstract class NaturalFusionHandlerMixin {

    @Inject(
            method = "performNaturalFusion",
            at = @At("HEAD"), cancellable = true)
    private static void jallavex$blockCappedFusion(ServerWorld world, ItemEntity first,
            ItemEntity second, ResourceLocation fruit, CallbackInfo ci) {
        if (fruit != null && ZitoenCompat.blocksInfusion()
                && FruitLimits.isCapped(world.func_73046_m(), fruit)) {
            ci.cancel();
        }
    }
}
