/*
 * Forge event handlers that enforce per-fruit user limits on the server. At start the server
 * imports owners from Mine Mine no Mi's One Fruit per World data, migrates and scans stored player
 * data, can switch that mod's own rule off, and then recounts. Login, logout and a periodic tick
 * keep FruitUsersData current through FruitLimits.track, saving and recounting before network
 * updates go out. Eating is checked at three points (right-click, use start and each use tick),
 * all through canEat.
 */
package com.jallavex.limits;

import com.jallavex.DevilFruitLimits;
import com.jallavex.command.FruitLimitsCommand;
import com.jallavex.compat.InfusionCompat;
import com.jallavex.compat.InfusionSelfTest;
import com.jallavex.config.LimitsConfig;
import com.jallavex.data.FruitUsersData;
import com.jallavex.data.PlayerDataScanner;
import com.jallavex.network.LimitsNetwork;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import xyz.pixelatedw.mineminenomi.api.OneFruitEntry;
import xyz.pixelatedw.mineminenomi.config.AbilitiesConfig;
import xyz.pixelatedw.mineminenomi.config.ServerConfig;
import xyz.pixelatedw.mineminenomi.data.world.OneFruitWorldData;
import xyz.pixelatedw.mineminenomi.items.AkumaNoMiItem;

@Mod.EventBusSubscriber(modid = "jallavex")
public class LimitsEvents {

    /**
     * Import, migration and the scan all run before recount, so the first count after start is
     * taken from the records they add; the self-test runs last, against those counts.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        FruitUsersData data = FruitUsersData.get(server);

        OneFruitWorldData oneFruit = OneFruitWorldData.get();
        // The import runs only while isImported() is false and OneFruitWorldData.get() is not
        // null; markImported is called after the loop even when zero entries were imported.
        if (!data.isImported() && oneFruit != null) {
            int imported = 0;
            for (OneFruitEntry entry : oneFruit.getOneFruitEntries()) {
                // Only IN_USE entries that have an owner are imported; any other status, or an
                // empty owner, is skipped.
                if (entry.getStatus() != OneFruitEntry.Status.IN_USE || entry.getOwner().isEmpty()) continue;
                FruitUsersData.UserRecord user = data.getOrCreate(entry.getOwner().get(), "unknown");
                user.fruits.add(entry.getKey());
                // When an entry has no update time, the current time is stored instead, so that
                // user counts as seen at server start.
                user.lastSeen = entry.getLastUpdate() != null ? entry.getLastUpdate().getTime() : System.currentTimeMillis();
                imported++;
            }
            data.markImported();
            DevilFruitLimits.LOGGER.info("Imported {} Devil Fruit users from One Fruit per World.", imported);
        }
        InfusionCompat.migrateOwners(server);

        PlayerDataScanner.scan(server);

        // The other mod's setting is rewritten only when this config asks for it and the value is
        // not already NONE, so set and save run only when the value actually changes.
        if (LimitsConfig.DISABLE_MMNM_ONE_FRUIT.get()
                && AbilitiesConfig.ONE_FRUIT_PER_WORLD.get() != ServerConfig.OneFruitPerWorldLogic.NONE) {
            AbilitiesConfig.ONE_FRUIT_PER_WORLD.getValue().set(ServerConfig.OneFruitPerWorldLogic.NONE);
            AbilitiesConfig.ONE_FRUIT_PER_WORLD.getValue().save();
            DevilFruitLimits.LOGGER.warn("Set Mine Mine no Mi's \"One Fruit per World\" to NONE; "
                    + "Devil Fruit Limits now controls fruit copies.");
        }

        FruitLimits.recount(server);

        // The jallavex.selftest property selects the test: "true" runs DevSelfTest, "infusion"
        // runs InfusionSelfTest, and any other value, including the default "false", runs neither.
        String selfTest = System.getProperty("jallavex.selftest", "false");
        if (selfTest.equals("true")) {
            DevSelfTest.run(server);
        } else if (selfTest.equals("infusion")) {
            InfusionSelfTest.run(server);
        }
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        FruitLimitsCommand.register(event.getDispatcher());
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.f_8924_;
        FruitUsersData data = FruitUsersData.get(server);
        FruitUsersData.UserRecord user = data.users().get(player.m_20148_());

        // Players with no stored record (user is null) skip the inactivity check entirely.
        if (user != null && LimitsConfig.REMOVE_FROM_INACTIVE.get()
                && FruitLimits.wasInactive(user, System.currentTimeMillis())) {
            for (ResourceLocation fruit : FruitLimits.fruitsOf(player)) {
                // The counts were taken while this user was inactive, so their own copy isn't in them
                if (!FruitLimits.canObtain(server, fruit, null)) {
                    FruitLimits.removeFruit(player, "Inactive for too long");
                    player.m_213846_(
                            Component.m_237113_("While you were away, your ")
                                    .m_7220_(FruitLimits.fruitName(fruit))
                                    .m_130946_(" slipped away and found a new user...")
                                    .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
                    // The loop stops after the first fruit that fails the check, so at most one
                    // removal and one message happen per login.
                    break;
                }
            }
        }

        // Tracking runs after any removal, so the saved record and the counts reflect what the
        // player holds now; this player gets its own update before the broadcast to everyone.
        FruitLimits.track(player);
        FruitUsersData.saveNow(server);
        FruitLimits.recount(server);
        LimitsNetwork.send(player);
        LimitsNetwork.broadcastIfChanged(server);
    }

    /**
     * Tracking and saving at logout stores the player's final state without waiting for the next
     * periodic pass.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        FruitLimits.track(player);
        FruitUsersData.saveNow(player.f_8924_);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // The rest runs only at the end phase and only when m_129921_() is a multiple of 20, e.g.
        // at 0, 20 and 40.
        if (server == null || server.m_129921_() % 20 != 0) return;

        boolean changed = false;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // |= is used rather than || so track is called for every player; a single true result
            // from any of them triggers the save.
            changed |= FruitLimits.track(player);
        }
        InfusionCompat.tick(server);
        if (changed) FruitUsersData.saveNow(server);
        // Recount and broadcast run on every pass, even when no player changed.
        FruitLimits.recount(server);
        LimitsNetwork.broadcastIfChanged(server);
    }

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        // Returns early when the level's f_46443_ flag is set; a rejected fruit is cancelled with
        // FAIL and the player is told why.
        if (event.getLevel().f_46443_) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getItemStack().m_41720_() instanceof AkumaNoMiItem fruit)) return;

        if (!canEat(player, fruit)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            refuse(player, fruit, event.getHand());
        }
    }

    /**
     * The use-start and per-tick checks also stop a fruit use that is already under way if canEat
     * turns false partway through.
     */
    @SubscribeEvent
    public static void onUseItemStart(LivingEntityUseItemEvent.Start event) {
        if (isBlockedUse(event)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onUseItemTick(LivingEntityUseItemEvent.Tick event) {
        if (isBlockedUse(event)) event.setCanceled(true);
    }

    /**
     * Anything other than a ServerPlayer using an AkumaNoMiItem is never blocked.
     */
    private static boolean isBlockedUse(LivingEntityUseItemEvent event) {
        return event.getEntity() instanceof ServerPlayer player
                && event.getItem().m_41720_() instanceof AkumaNoMiItem fruit
                && !canEat(player, fruit);
    }

    /**
     * A player who already has this fruit may always eat it again. Otherwise canObtain decides,
     * with the player's own m_20148_() passed, whereas the login check passes null.
     */
    public static boolean canEat(ServerPlayer player, AkumaNoMiItem fruit) {
        return FruitLimits.fruitsOf(player).contains(fruit.getRegistryKey())
                || FruitLimits.canObtain(player.f_8924_, fruit.getRegistryKey(), player.m_20148_());
    }

    private static void refuse(ServerPlayer player, AkumaNoMiItem fruit, InteractionHand hand) {
        ResourceLocation key = fruit.getRegistryKey();
        // The message shows the current count over the configured limit, e.g. "(3/3 users)".
        player.m_213846_(
                Component.m_237113_("The world cannot hold another ")
                        .m_7220_(fruit.getDevilFruitName())
                        .m_130946_(" (" + FruitLimits.count(key) + "/" + LimitsConfig.limitFor(key)
                                + " users). It returns only when a user loses it.")
                        .m_130940_(ChatFormatting.RED));

        // Resync the held slot so the client does not show the refused fruit as consumed
        int slot = hand == InteractionHand.MAIN_HAND ? player.m_150109_().f_35977_ : 40;
        // The hand's current stack is sent back as it is, so the client's slot matches the
        // server's.
        ItemStack stack = player.m_21120_(hand);
        player.f_8906_.m_9829_(new ClientboundContainerSetSlotPacket(-2, 0, slot, stack));
    }
}
