/*
 * Connects the fruit limits to Zitoen Piece's infused weapons. register puts the static handlers
 * below on the Forge bus. Those handlers pass three kinds of event to ZitoenCompat: each server
 * player's container open or close, and each item entity joining a server world. They act only
 * while ZitoenCompat.countsWeapons() is true. The two package-level helpers read or free a stack's
 * infused fruit through InfusedWeaponUtils, and they always check the infusion first.
 */
package com.jallavex.compat;

import javax.annotation.Nullable;

import net.Zitoen.zitoenpiece.blades.df.InfusedWeaponUtils;
import net.minecraft.entity.item.ItemEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Everything that needs Zitoen Piece classes directly.
 */
public final class ZitoenBridge {

    private ZitoenBridge() {
    }

    /** Subscribe the container and item watchers on the Forge bus. */
    public static void register() {
        // Registering the Class object instead of an instance makes Forge bind only static
        // @SubscribeEvent methods, which is why every handler here is static.
        MinecraftForge.EVENT_BUS.register(ZitoenBridge.class);
    }

    /**
     * Free the fruit of an infused weapon through Zitoen's own API.
     */
    static void releaseFruit(ItemStack stack, String reason) {
        // A stack that is not infused is left untouched, so callers may pass any stack.
        if (InfusedWeaponUtils.isInfused(stack)) {
            InfusedWeaponUtils.releaseFruitFromStack(stack, reason);
        }
    }

    /**
     * The fruit this stack is infused to, or null.
     */
    @Nullable
    static ResourceLocation infusedFruit(ItemStack stack) {
        // Both an stack for which func_190926_b is true and an uninfused one give null, so callers
        // must handle null before using the fruit.
        if (stack.func_190926_b() || !InfusedWeaponUtils.isInfused(stack)) {
            return null;
        }
        return InfusedWeaponUtils.getInfusedFruit(stack);
    }

    // Look at the container slots whenever a server player opens or closes
    // a container.

    @SubscribeEvent
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        // Open and close run the same scan, so the container's slots are seen both before and
        // after the player may have changed them.
        if (!(event.getPlayer() instanceof ServerPlayerEntity) || !ZitoenCompat.countsWeapons()) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
        ZitoenCompat.seeContainerSlots(player.field_71133_b, player);
    }

    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        if (!(event.getPlayer() instanceof ServerPlayerEntity) || !ZitoenCompat.countsWeapons()) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
        ZitoenCompat.seeContainerSlots(player.field_71133_b, player);
    }

    /**
     * Item entities joining a server world are seen where they lie.
     */
    @SubscribeEvent
    public static void onItemJoinWorld(EntityJoinWorldEvent event) {
        // All three checks must pass: the world flag field_72995_K must be false, the entity must
        // be an item, and weapons must be counted.
        if (event.getWorld().field_72995_K
                || !(event.getEntity() instanceof ItemEntity) || !ZitoenCompat.countsWeapons()) {
            return;
        }
        ItemEntity item = (ItemEntity) event.getEntity();
        MinecraftServer server = event.getWorld().func_73046_m();
        // If func_73046_m gives null, the dropped item is not recorded at all.
        if (server != null) {
            ZitoenCompat.see(server, item.func_92059_d(), ZitoenCompat.Location.ground(item));
        }
    }
}
