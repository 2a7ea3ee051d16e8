/*
 * Replicates the server's limit state (default cap, per-id caps, per-id counts and banned ids) to
 * clients over one channel. A caller polls broadcastIfChanged, which hashes that state into a
 * signature. Only when the signature differs from the previous one does it build a fresh packet
 * for each player. send can also be called directly for a single player. register must run before
 * any send, so that message id 0 is bound to SyncCapsPacket.
 */
package com.jallavex.network;

import com.jallavex.config.LimitsConfig;
import com.jallavex.limits.FruitLimits;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public class LimitsNetwork {
    /**
     * A remote side reporting any other version string is refused by isCompatible, unless it lacks
     * the channel or is vanilla.
     */
    private static final String VERSION = "2";
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("jallavex", "main"),
            () -> VERSION, LimitsNetwork::isCompatible, LimitsNetwork::isCompatible);

    /**
     * Signature of the last broadcast state, read and overwritten on every broadcastIfChanged
     * call.
     */
    private static int lastSignature = 0;

    public static void register() {
        CHANNEL.registerMessage(0, SyncCapsPacket.class,
                SyncCapsPacket::encode, SyncCapsPacket::decode, SyncCapsPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    /** Sends to all players if state changed. */
    public static void broadcastIfChanged(MinecraftServer server) {
        int sig = signature();
        // An unchanged signature skips the whole broadcast, so no player is sent anything.
        if (sig == lastSignature) return;
        lastSignature = sig;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            send(player);
        }
    }

    public static void send(ServerPlayer player) {
        // Fake players have no remote client, so nothing is sent to them.
        if (player instanceof FakePlayer) return;
        if (player.f_8906_ == null) return;
        // Only clients that report this channel get the packet, so clients admitted by
        // isCompatible without it receive nothing.
        if (CHANNEL.isRemotePresent(player.f_8906_.f_9742_)) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet());
        }
    }

    /**
     * Copies the live maps and set so the packet is a snapshot, unaffected by config or count
     * changes made before it is encoded.
     */
    private static SyncCapsPacket packet() {
        return new SyncCapsPacket(LimitsConfig.DEFAULT_LIMIT.get(),
                new HashMap<>(LimitsConfig.parsedLimits()),
                new HashMap<>(FruitLimits.counts()),
                new HashSet<>(LimitsConfig.bannedFruits()));
    }

    /**
     * Folds each part in with the multiply-by-31 hash pattern. For example, default 3 with both
     * maps and the set empty (hash 0) gives 31*(31*(31*3)) = 89373.
     */
    private static int signature() {
        int sig = LimitsConfig.DEFAULT_LIMIT.get();
        sig = 31 * sig + LimitsConfig.parsedLimits().hashCode();
        sig = 31 * sig + FruitLimits.counts().hashCode();
        sig = 31 * sig + LimitsConfig.bannedFruits().hashCode();
        return sig;
    }

    /**
     * Accepts a matching version, a remote without this channel, or vanilla, so clients missing
     * the mod can still connect.
     */
    private static boolean isCompatible(String remoteVersion) {
        return VERSION.equals(remoteVersion)
                || NetworkRegistry.ABSENT.version().equals(remoteVersion)
                || NetworkRegistry.ACCEPTVANILLA.equals(remoteVersion);
    }
}
