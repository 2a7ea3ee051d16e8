package com.jallavex.zmixin;

import com.jallavex.compat.ZitoenCompat;
import com.jallavex.limits.FruitLimits;

import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.Util;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks Zitoen's blade-infusion utilities. Two jobs:
 *
 * 1. Block an infusion of a capped fruit.
 * 2. Record which blade carries which fruit, and release that record when the
 *    infusion is wiped.
 *
 * The mixin is {@code @Pseudo}, so it is skipped when Zitoen is absent.
 */
@Pseudo
@Mixin(targets = "net.Zitoen.zitoenpiece.blades.df.InfusedWeaponUtils", remap = false)
public abstract class InfusedWeaponUtilsMixin {

    /** Cancels the infusion with {@code false} when the fruit is capped and the weapon is
     * not already recorded with that fruit, and tells the player why in chat. */
    @Inject(
            method = "infuseWeapon(Lnet/minecraft/item/ItemStack;Lnet/minecraft/util/ResourceLocation;"
                    + "Lnet/minecraft/entity/player/PlayerEntity;)Z",
            at = @At("HEAD"), cancellable = true)
    private static void jallavex$blockCappedInfusion(ItemStack weapon, ResourceLocation fruit,
            PlayerEntity player, CallbackInfoReturnable<Boolean> cir) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || fruit == null) {
            return;
        }

        if (ZitoenCompat.blocksInfusion() && !ZitoenCompat.isRecordedWith(server, weapon, fruit)) {
            if (FruitLimits.isCapped(server, fruit)) {
                cir.setReturnValue(false);
                if (player != null) {
                    player.func_145747_a(new StringTextComponent("The " + FruitLimits.fruitName(fruit)
                            + " already has too many users. It can't be sealed into a weapon until a user loses it.")
                            .func_240699_a_(TextFormatting.RED), Util.field_240973_b_);
                }
            }
        }
    }

    /** On a successful infusion, record this blade as a user of {@code fruit}. */
    @Inject(
            method = "infuseWeapon(Lnet/minecraft/item/ItemStack;Lnet/minecraft/util/ResourceLocation;"
                    + "Lnet/minecraft/entity/player/PlayerEntity;)Z",
            at = @At("RETURN"))
    private static void jallavex$recordInfusion(ItemStack weapon, ResourceLocation fruit,
            PlayerEntity player, CallbackInfoReturnable<Boolean> cir) {
        if (cir.getReturnValueZ() && fruit != null) {
            ZitoenCompat.onInfused(weapon, fruit,
                    player instanceof ServerPlayerEntity
                            ? (ServerPlayerEntity) player : null);
        }
    }

    /** Releases the recorded fruit before the infusion tag is wiped. */
    @Inject(method = "wipeInfusionNBT(Lnet/minecraft/item/ItemStack;)V", at = @At("HEAD"))
    private static void jallavex$releaseInfusion(ItemStack weapon, CallbackInfo ci) {
        ZitoenCompat.onInfusionWiped(weapon);
    }
}
