/*
 * Hooks the start of the infusion mod's InfusionData.removeFruit so that
 * InfusionCompat.onInfusionWiped gets the weapon stack before the call runs. @Pseudo lets the
 * mixin load even when that target class is absent.
 */
package com.jallavex.imixin;

import com.jallavex.compat.InfusionCompat;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Amikor az infusion adat törlődik egy fegyverről, az InfusionCompat
 * felszabadítja a hozzá tartozó gyümölcs helyét.
 */
@Pseudo
@Mixin(targets = "net.blitz.infusion.infusion.InfusionData", remap = false)
public abstract class InfusionDataMixin {

    /**
     * Injecting at HEAD gives the handler the weapon before the original method changes it. The
     * original call still runs afterwards.
     */
    @Inject(method = "removeFruit(Lnet/minecraft/world/item/ItemStack;)V", at = @At("HEAD"))
    private static void jallavex$releaseInfusion(ItemStack weapon, CallbackInfo ci) {
        InfusionCompat.onInfusionWiped(weapon);
    }
}
