/*
 * Reaches into Infusion's fruit registrations and forwards container and ground events to
 * InfusionCompat. The release, owner lookup and owner change all act only when Infusion's entry
 * for the fruit carries the same UUID as the weapon, so a weapon can never touch a registration
 * held by another. The event handlers do nothing unless InfusionCompat.countsWeapons holds, and
 * they only pass server-side players and item entities on to InfusionCompat.
 */
package com.jallavex.compat;

import java.util.UUID;

import javax.annotation.Nullable;

import net.blitz.infusion.infusion.InfusedFruitsData;
import net.blitz.infusion.infusion.InfusionData;
import net.blitz.infusion.infusion.InfusionRules;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Direct calls into Infusion: releasing and re-owning its fruit registrations, and the events
 * that let {@link InfusionCompat} see Devil Fruit weapons in containers and on the ground.
 */
public final class InfusionBridge {
    private InfusionBridge() {
    }

    /** Registers this class's event handlers on the Forge event bus. */
    public static void register() {
        // Every handler here is static, so the class itself is registered rather than an instance.
        MinecraftForge.EVENT_BUS.register(InfusionBridge.class);
    }

    // ---------------- undoing things Infusion did ----------------

    /**
     * Strip the fruit from a Devil Fruit weapon and release its Infusion registration
     * when that registration belongs to this weapon.
     */
    static void releaseFruit(ItemStack stack, String reason) {
        // Both values are read before the fruit is removed from the stack; a stack without a fruit
        // is left untouched.
        ResourceLocation fruit = InfusionData.getFruit(stack);
        UUID id = InfusionData.getId(stack);
        if (fruit == null) return;
        InfusionData.removeFruit(stack);
        releaseRegistered(fruit, id, reason);
    }

    /**
     * Free {@code fruit}'s Infusion registration when it is registered under {@code id}.
     * No-op when there is no registration or it carries another UUID.
     */
    static void releaseRegistered(ResourceLocation fruit, @Nullable UUID id, String reason) {
        InfusedFruitsData data = InfusedFruitsData.get();
        InfusedFruitsData.Entry entry = data == null ? null : data.get(fruit);
        // Missing data, no entry, a null id or a different id all leave the registration alone, so
        // only the weapon holding it can free it.
        if (entry == null || id == null || !entry.id().equals(id)) return;
        InfusionRules.releaseFruit(fruit, null, reason);
    }

    /** The owner of {@code fruit}'s registration, if it is registered under this exact UUID. */
    @Nullable
    static UUID registeredOwner(ResourceLocation fruit, UUID id) {
        InfusedFruitsData data = InfusedFruitsData.get();
        InfusedFruitsData.Entry entry = data == null ? null : data.get(fruit);
        // Null unless the entry exists and its id equals the given one.
        return entry == null || !entry.id().equals(id) ? null : entry.owner();
    }

    static void setRegisteredOwner(ResourceLocation fruit, UUID id, UUID owner) {
        InfusedFruitsData data = InfusedFruitsData.get();
        InfusedFruitsData.Entry entry = data == null ? null : data.get(fruit);
        // Re-registers only for a matching id and a changed owner, so repeated calls with the same
        // owner write nothing.
        if (entry != null && entry.id().equals(id) && !owner.equals(entry.owner())) {
            data.register(fruit, id, owner);
        }
    }

    // ---------------- owner exposes items again ----------------

    /** Opening a container lets the Devil Fruit weapons in its slots be seen. */
    @SubscribeEvent
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        // Only server-side players are handled.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (InfusionCompat.countsWeapons()) InfusionCompat.seeContainerSlots(player.f_8924_, player);
    }

    /** Closing a container looks at its slots again. */
    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Slots are read again on close, so the contents are seen as the player left them.
        if (InfusionCompat.countsWeapons()) InfusionCompat.seeContainerSlots(player.f_8924_, player);
    }

    /** A weapon dropped into a server level is seen at its place on the ground. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onItemJoinLevel(EntityJoinLevelEvent event) {
        // Client levels and non-item entities are ignored.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof ItemEntity item)) return;
        if (!InfusionCompat.countsWeapons()) return;
        MinecraftServer server = event.getLevel().m_7654_();
        // No server is available, so nothing is reported.
        if (server != null) {
            InfusionCompat.see(server, item.m_32055_(), InfusionCompat.Location.ground(item));
        }
    }
}
