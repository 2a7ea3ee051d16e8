/*
 * Hooks the static begin and awaken methods of AwakeningSequence so AwakenCompat can veto them. At
 * the head of each, a refusal cancels the call before the original body runs. After awaken returns
 * normally, AwakenCompat.awakened is told about the player.
 */
package com.jallavex.amixin;

import com.jallavex.compat.AwakenCompat;
import com.inovactio.awakenpath.util.AwakeningSequence;
import com.inovactio.awakenpath.util.UnlockAwakenHelper;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AwakeningSequence.class, remap = false)
public abstract class AwakeningSequenceMixin {

  @Inject(method = "begin", at = @At("HEAD"), cancellable = true)
  private static void jallavex$begin(ServerPlayer player, boolean skip, UnlockAwakenHelper.Rules rules, AwakeningSequence.Staging handler, CallbackInfo ci) {
    if (AwakenCompat.refuseBegin(player, skip)) {
      ci.cancel();
    }
  }

  @Inject(method = "awaken", at = @At("HEAD"), cancellable = true)
  private static void jallavex$awaken(ServerPlayer player, AwakeningSequence.Staging handler, CallbackInfo ci) {
    if (AwakenCompat.refuseAwaken(player)) {
      ci.cancel();
    }
  }

  /**
   * Cancelling at the head returns before any return point of awaken is reached, so this runs only
   * for awakenings that were not refused.
   */
  @Inject(method = "awaken", at = @At("RETURN"))
  private static void jallavex$awakened(ServerPlayer player, AwakeningSequence.Staging handler, CallbackInfo ci) {
    AwakenCompat.awakened(player);
  }
}
