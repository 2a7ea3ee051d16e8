/*
 * Caps how many Devil Fruit weapons a non-creative, non-spectator player holds, using the limit
 * from LimitsConfig only while InfusionCompat is active. carried counts summoned weapons,
 * inventory slots and the cursor item. The pickup handler cancels a pickup once that count reaches
 * the limit, and the tick handler runs enforce to drop any excess. enforce ranks inventory weapons
 * so the owner's own weapons are kept first. Pickup warnings are throttled per player in
 * LAST_WARNING by game time, and the entry is cleared on logout.
 */
package com.jallavex.compat;

import com.jallavex.config.LimitsConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Caps how many Devil Fruit weapons a player may carry: pickups beyond the cap are refused,
 * and any excess in the inventory is dropped at the player's feet.
 */
@Mod.EventBusSubscriber(modid = "jallavex")
public final class InfusionCarryLimit {
    private InfusionCarryLimit() {
    }

    /** gameTime of the last over-limit pickup warning per player, so a held-down grab
     *  doesn't spam it. */
    private static final Map<UUID, Long> LAST_WARNING = new HashMap<>();

    /** Active limit, or 0 when disabled or Infusion is missing. */
    public static int limit() {
        // Callers treat any value of 0 or less as no limit.
        return InfusionCompat.isActive() ? LimitsConfig.INFUSION_MAX_CARRIED.get() : 0;
    }

    /** Creative and spectator players are exempt. */
    private static boolean exempt(Player player) {
        return player.m_7500_() || player.m_5833_();
    }

    /** Weapons this player has: every inventory slot, the one on the cursor, and summoned
     *  weapons, which count against the cap too. */
    public static int carried(ServerPlayer player) {
        // Summoned weapons count first; each inventory slot adds one, whatever its stack size.
        int count = InfusionCompat.summonedCount(player);
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            if (InfusionCompat.infusedFruit(inventory.m_8020_(slot)) != null) count++;
        }
        if (InfusionCompat.infusedFruit(player.f_36096_.m_142621_()) != null) count++;
        return count;
    }

    /** Cancels picking up a weapon once the player already carries the limit; the item stays
     *  on the ground. */
    @SubscribeEvent
    public static void onPickup(EntityItemPickupEvent event) {
        int limit = limit();
        // Disabled limits, non-server players and exempt players pass.
        if (limit <= 0 || !(event.getEntity() instanceof ServerPlayer player) || exempt(player)) return;
        if (InfusionCompat.infusedFruit(event.getItem().m_32055_()) == null) return;
        // With a limit of 2, carrying 2 cancels the pickup, while carrying 1 allows it, reaching
        // 2.
        if (carried(player) >= limit) {
            event.setCanceled(true);
            warn(player, Component.m_237113_(tooMany(limit) + " Leave one in a chest to take this one."));
        }
    }

    /** Every half second is enough, and cheap. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, at END, and only when the tick counter is a multiple of 10, such as
        // 20 but not 21.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player
                && player.f_19797_ % 10 == 0) {
            enforce(player);
        }
    }

    /**
     * Drop what this player carries beyond the limit, at their feet. Weapons tagged with the
     * player as owner are kept first, then the one in the selected slot, then any others.
     * Returns the number dropped.
     */
    public static int enforce(ServerPlayer player) {
        int limit = limit();
        if (limit <= 0 || exempt(player) || !player.m_6084_()) return 0;

        Inventory inventory = player.m_150109_();
        // Slot indices in keep order; the first allowed entries stay and the rest are dropped.
        List<Integer> slots = new ArrayList<>();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (InfusionCompat.infusedFruit(stack) != null
                    && player.m_20148_().equals(InfusionCompat.taggedOwner(stack.m_41783_()))) {
                slots.add(slot);
            }
        }
        // Next in line: the weapon in the selected hotbar slot.
        if (InfusionCompat.infusedFruit(inventory.m_8020_(inventory.f_35977_)) != null
                && !slots.contains(inventory.f_35977_)) {
            slots.add(inventory.f_35977_);
        }
        // Then every other weapon, in slot order.
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            if (!slots.contains(slot) && InfusionCompat.infusedFruit(inventory.m_8020_(slot)) != null) {
                slots.add(slot);
            }
        }
        // Summoned weapons use the allowance first. With a limit of 3, one summoned weapon and
        // four listed slots, allowed is 2 and the last two slots drop. If more are summoned than
        // the limit allows, every inventory weapon drops.
        int allowed = Math.max(0, limit - InfusionCompat.summonedCount(player));
        int dropped = 0;
        // The cursor item never appears in slots, so carried counts it but it is not dropped here.
        for (int i = allowed; i < slots.size(); i++) {
            ItemStack weapon = inventory.m_8020_(slots.get(i));
            // The slot is emptied before the drop so the weapon cannot be in both places.
            inventory.m_6836_(slots.get(i), ItemStack.f_41583_);
            player.m_7197_(weapon, false, true);
            // Name the dropped weapon so the player knows which one fell and why.
            player.m_213846_(Component.m_237113_(tooMany(limit) + " The ").m_130940_(ChatFormatting.RED)
                    .m_7220_(weapon.m_41786_().m_6881_().m_130940_(ChatFormatting.GOLD))
                    .m_7220_(Component.m_237113_(" slips from your grasp.").m_130940_(ChatFormatting.RED)));
            dropped++;
        }
        return dropped;
    }

    private static String tooMany(int limit) {
        // Singular wording for a limit of one.
        return limit == 1 ? "You can carry only one Devil Fruit weapon."
                : "You can carry only " + limit + " Devil Fruit weapons.";
    }

    private static void warn(ServerPlayer player, Component message) {
        long now = player.m_9236_().m_46467_();
        Long last = LAST_WARNING.get(player.m_20148_());
        // Skips when under 60 game ticks have passed, so at last 100, now 130 is silent and now
        // 170 warns. A game time lower than last lets the warning through.
        if (last != null && now - last < 60 && now >= last) return;
        LAST_WARNING.put(player.m_20148_(), now);
        // Red, above the hotbar rather than in chat.
        player.m_5661_(message.m_6881_().m_130940_(ChatFormatting.RED), true);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the player's throttle entry so the map does not keep players who have left.
        LAST_WARNING.remove(event.getEntity().m_20148_());
    }
}
