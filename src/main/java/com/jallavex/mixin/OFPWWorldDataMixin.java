package com.jallavex.mixin;

import com.jallavex.limits.FruitLimits;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xyz.pixelatedw.mineminenomi.data.world.OFPWWorldData;

/**
 * Makes the "one fruit per world" availability check also respect the configured
 * fruit limits: a fruit that is capped is reported as unavailable.
 */
@Mixin(value = OFPWWorldData.class, remap = false)
public abstract class OFPWWorldDataMixin {

    @Inject(method = "isFruitAvailable(Lnet/minecraft/util/ResourceLocation;)Z",
            at = @At("RETURN"), cancellable = true)
    private void jallavex$respectLimits(ResourceLocation fruit, CallbackInfoReturnable<Boolean> cir) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Only an otherwise available fruit can be turned unavailable by the cap.
        if (cir.getReturnValueZ() && server != null && fruit != null
                && FruitLimits.isCapped(server, fruit)) {
            cir.setReturnValue(false);
        }
    }
}
