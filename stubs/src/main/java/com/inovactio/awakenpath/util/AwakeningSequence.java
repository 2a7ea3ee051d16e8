// Stand-in for Awaken Path's com.inovactio.awakenpath.util.AwakeningSequence: starts a player's awakening and
// awakens their Devil Fruit, shown through a Staging.
package com.inovactio.awakenpath.util;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import xyz.pixelatedw.mineminenomi.data.entity.devilfruit.DevilFruitCapability;
import xyz.pixelatedw.mineminenomi.data.entity.devilfruit.IDevilFruit;
import xyz.pixelatedw.mineminenomi.init.ModNetwork;
import xyz.pixelatedw.mineminenomi.packets.server.SSyncDevilFruitPacket;

public final class AwakeningSequence {
    private static final Logger LOGGER = LogManager.getLogger();

    private AwakeningSequence() {
    }

    /** How the sequence is shown to the player. */
    public interface Staging {
        void refused(ServerPlayer player, Component why);

        /** {@code skipped}: the build-up is left out. */
        void started(ServerPlayer player, boolean skipped);

        void awakened(ServerPlayer player);
    }

    /** Shows the sequence as chat messages. */
    public static final class Messages implements Staging {
        @Override
        public void refused(ServerPlayer player, Component why) {
            player.m_213846_(why);
        }

        @Override
        public void started(ServerPlayer player, boolean skipped) {
            if (!skipped) {
                player.m_213846_(Component.m_237113_("Your Devil Fruit stirs within you..."));
            }
            player.m_213846_(Component.m_237113_("Your awakening begins."));
        }

        @Override
        public void awakened(ServerPlayer player) {
            player.m_213846_(Component.m_237113_("Your Devil Fruit has awakened!"));
        }
    }

    /** The console's entry: starts an awakening under the standard rules, shown in chat; {@code force} skips the build-up. */
    public static void start(ServerPlayer player, boolean force) {
        begin(player, force, UnlockAwakenHelper.Rules.standard(), new Messages());
    }

    /** Starts an awakening if {@code rules} allow it, then awakens; {@code skip} leaves the build-up out. */
    public static void begin(ServerPlayer player, boolean skip, UnlockAwakenHelper.Rules rules, AwakeningSequence.Staging handler) {
        Component why = UnlockAwakenHelper.whyNot(player, rules);
        if (why != null) {
            handler.refused(player, why);
            return;
        }
        handler.started(player, skip);
        awaken(player, handler);
    }

    /** Awakens the player's Devil Fruit and syncs it. */
    public static void awaken(ServerPlayer player, AwakeningSequence.Staging handler) {
        IDevilFruit devilFruit = DevilFruitCapability.get(player).orElse(null);
        if (devilFruit == null || devilFruit.getDevilFruit().isEmpty()) {
            return;
        }
        devilFruit.setAwakenedFruit(true);
        ModNetwork.sendToAllTrackingAndSelf(new SSyncDevilFruitPacket(player), player);
        handler.awakened(player);
        LOGGER.info("{} awakened {}", player.m_36316_().getName(), devilFruit.getDevilFruit().get());
    }
}
