/*
 * Enforces banned fruits through four paths: login, a server tick once a second, item entities
 * joining a level, and an explicit enforce call. strip takes an eaten banned fruit through
 * FruitLimits.removeFruit, and purge clears inventory slots holding banned fruit items. Only strip
 * changes user data, so after it the player is tracked again, the data is saved, the counts are
 * recounted and the clients are updated.
 */
package com.jallavex.limits;

import com.jallavex.DevilFruitLimits;
import com.jallavex.config.LimitsConfig;
import com.jallavex.data.FruitUsersData;
import com.jallavex.network.LimitsNetwork;

import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import xyz.pixelatedw.mineminenomi.items.AkumaNoMiItem;

/**
 * Makes {@link LimitsConfig#bannedFruits} effective.
 *
 * <p>Banning a fruit takes it back from whoever has already eaten it, removes
 * it from players' inventories, and replaces it when it is dropped in the
 * world, or removes it if no replacement can be found.
 */
@Mod.EventBusSubscriber(modid = "jallavex")
public final class FruitBans {

    private FruitBans() {
    }

    /**
     * Takes a banned fruit from a player. Returns whether one was taken.
     * Only one is taken per call.
     */
    public static boolean strip(ServerPlayer player) {
        Set<ResourceLocation> bans = LimitsConfig.bannedFruits();
        // An empty ban list skips the player's fruits entirely.
        if (bans.isEmpty()) return false;
        // It returns after the first banned fruit. Further ones are taken by later calls, such as
        // the next tick.
        for (ResourceLocation fruit : FruitLimits.fruitsOf(player)) {
            if (bans.contains(fruit)) {
                FruitLimits.removeFruit(player, "Banned");
                player.m_213846_(Component.m_237113_("The ")
                        .m_7220_(FruitLimits.fruitName(fruit))
                        .m_130946_(" is banned on this server: its power has left you.")
                        .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
                DevilFruitLimits.LOGGER.info("Took the banned {} from {}", fruit, player.m_36316_().getName());
                return true;
            }
        }
        return false;
    }

    /** Removes banned fruits carried as items. Returns how many were removed. */
    public static int purge(ServerPlayer player) {
        if (LimitsConfig.bannedFruits().isEmpty()) return 0;
        int removed = 0;
        Inventory inventory = player.m_150109_();
        // Each matching slot is emptied as a whole and counts once. A stack of three banned fruits
        // in one slot adds 1, not 3.
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (stack.m_41720_() instanceof AkumaNoMiItem fruit
                    && LimitsConfig.isBanned(fruit.getRegistryKey())) {
                player.m_213846_(Component.m_237113_("The ")
                        .m_7220_(fruit.getDevilFruitName())
                        .m_130946_(" is banned on this server and crumbles away.")
                        .m_130940_(ChatFormatting.RED));
                inventory.m_6836_(slot, ItemStack.f_41583_);
                removed++;
            }
        }
        return removed;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Fake players, like the self test's eater, are left alone at login.
        if (!(event.getEntity() instanceof ServerPlayer player) || player instanceof FakePlayer)
            return;
        strip(player);
        purge(player);
    }

    /** Once a second, applies the bans to every online player. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        net.minecraft.server.MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // The tick counter modulo 20 equals 10 on one tick in twenty. The early return also skips
        // servers with no bans.
        if (server == null || server.m_129921_() % 20 != 10 || LimitsConfig.bannedFruits().isEmpty())
            return;
        boolean changed = false;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Only an actual strip marks a change, so save, recount and broadcast run only when
            // user data moved.
            if (strip(player)) {
                FruitLimits.track(player);
                changed = true;
            }
            purge(player);
        }
        if (changed) {
            FruitUsersData.saveNow(server);
            FruitLimits.recount(server);
            LimitsNetwork.broadcastIfChanged(server);
        }
    }

    /** Dropped banned fruits become a replacement fruit, or are removed if there is none. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof ItemEntity item)) return;
        // Only fruit items whose registry key is banned go on.
        if (!(item.m_32055_().m_41720_() instanceof AkumaNoMiItem fruit)
                || !LimitsConfig.isBanned(fruit.getRegistryKey())) return;
        // A banned fruit counts as capped, so this asks for another fruit and keeps the original
        // stack size.
        AkumaNoMiItem replacement = FruitLimits.replaceIfCapped(fruit, event.getLevel().m_213780_());
        if (replacement != null && replacement != fruit) {
            item.m_32045_(new ItemStack(replacement, item.m_32055_().m_41613_()));
        } else {
            // No replacement available: the item is not spawned.
            event.setCanceled(true);
        }
    }

    /** Applies the bans to every online player, then saves and recounts. */
    public static void enforce(net.minecraft.server.MinecraftServer server) {
        // Unlike the tick, this tracks every player and always saves, recounts and broadcasts,
        // whether or not anything changed.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            strip(player);
            purge(player);
            FruitLimits.track(player);
        }
        FruitUsersData.saveNow(server);
        FruitLimits.recount(server);
        LimitsNetwork.broadcastIfChanged(server);
    }
}
