/*
 * Mixin that can only narrow the availability check in OneFruitWorldData: a true result becomes
 * false when FruitLimits.isCapped reports the fruit capped, and a false result is never turned
 * into true.
 */
package com.jallavex.mixin;

import com.jallavex.limits.FruitLimits;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xyz.pixelatedw.mineminenomi.data.world.OneFruitWorldData;

/**
 * Reports a fruit as unavailable once the limiter considers it capped.
 */
@Mixin(value = OneFruitWorldData.class, remap = false)
public abstract class OneFruitWorldDataMixin {

    /**
     * The full descriptor selects the overload that takes a single ResourceLocation and returns
     * boolean.
     */
    @Inject(method = "isFruitAvailable(Lnet/minecraft/resources/ResourceLocation;)Z", at = @At("RETURN"), cancellable = true)
    private void jallavex$respectLimits(ResourceLocation fruit, CallbackInfoReturnable<Boolean> cir) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // When no server is running, or the fruit is null, the original answer stands.
        if (cir.getReturnValueZ() && server != null && fruit != null && FruitLimits.isCapped(server, fruit)) {
            cir.setReturnValue(false);
        }
    }
}
