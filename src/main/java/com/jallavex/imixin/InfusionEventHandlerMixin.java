/*
 * Guards the infusion handler's infuse method at its start and records each infusion at its
 * return. At the start, infusion goes ahead unless a fruit is given, InfusionCompat allows
 * blocking, and FruitLimits reports the fruit capped. In that case it is cancelled, and the
 * thrower gets one red warning per weapon item entity. At the return, the weapon and its owner are
 * handed to InfusionCompat.
 */
package com.jallavex.imixin;

import com.jallavex.compat.InfusionCompat;
import com.jallavex.limits.FruitLimits;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stops a weapon from being infused with a devil fruit that has hit its limit.
 * The thrower is told once per weapon; the weapon's persistent data remembers
 * that the warning was given.
 */
@Pseudo
@Mixin(targets = "net.blitz.infusion.handlers.InfusionEventHandler", remap = false)
public abstract class InfusionEventHandlerMixin {

    /**
     * Persistent-data key on the weapon entity; it is set to true once and nothing shown here
     * clears it.
     */
    private static final String WARNED = "jallavex_capped_warned";

    @Inject(method = "infuse", at = @At("HEAD"), cancellable = true)
    private static void jallavex$blockCappedInfusion(ServerLevel level, ItemEntity weapon, ItemEntity fruitItem,
            ResourceLocation fruit, CallbackInfo ci) {
        // A missing fruit, or blocking switched off in InfusionCompat, lets the infusion run
        // untouched.
        if (fruit == null || !InfusionCompat.blocksInfusion())
            return;
        if (!FruitLimits.isCapped(level.m_7654_(), fruit))
            return;

        // Cancelling comes before the warned check, so repeat attempts are still blocked, just
        // silently.
        ci.cancel();
        if (weapon.getPersistentData().m_128471_(WARNED))
            return;
        // The flag is set before the owner is checked, so a weapon without a player owner is also
        // marked and never warns.
        weapon.getPersistentData().m_128379_(WARNED, true);

        if (weapon.m_19749_() instanceof Player thrower) {
            thrower.m_213846_(Component.m_237113_("The ")
                    .m_7220_(FruitLimits.fruitName(fruit))
                    .m_130946_(" already has too many users. It can't be sealed into a weapon until a user loses it.")
                    .m_130940_(ChatFormatting.RED));
        }
    }

    /**
     * This injection is not cancellable and only records the result, so it cannot stop an
     * infusion.
     */
    @Inject(method = "infuse", at = @At("RETURN"))
    private static void jallavex$recordInfusion(ServerLevel level, ItemEntity weapon, ItemEntity fruitItem,
            ResourceLocation fruit, CallbackInfo ci) {
        // Records the finished infusion together with the weapon's thrower.
        InfusionCompat.onInfused(weapon, weapon.m_19749_());
    }
}
