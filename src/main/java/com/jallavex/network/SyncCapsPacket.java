/*
 * Carries the default limit, per-id limits, per-id counts and banned ids from server to client,
 * then hands them to ClientCapsCache. encode and decode form the channel's codec, and must read
 * fields in the order they are written: default limit, limits map, counts map, banned set. handle
 * defers the cache update onto the network context's work queue.
 */
package com.jallavex.network;

import com.jallavex.limits.ClientCapsCache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: replicate the current caps + counts + bans. */
public class SyncCapsPacket {
    private final int defaultLimit;
    private final Map<ResourceLocation, Integer> limits;
    private final Map<ResourceLocation, Integer> counts;
    private final Set<ResourceLocation> banned;

    /**
     * Stores the given collections without copying them; the shown callers always pass freshly
     * built ones.
     */
    public SyncCapsPacket(int defaultLimit, Map<ResourceLocation, Integer> limits,
                          Map<ResourceLocation, Integer> counts, Set<ResourceLocation> banned) {
        this.defaultLimit = defaultLimit;
        this.limits = limits;
        this.counts = counts;
        this.banned = banned;
    }

    /**
     * This field order is the wire format: decode reads in exactly this sequence, so reordering
     * either side misreads every later field.
     */
    public static void encode(SyncCapsPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.defaultLimit);
        writeMap(buf, pkt.limits);
        writeMap(buf, pkt.counts);
        buf.m_236828_(pkt.banned, FriendlyByteBuf::m_130085_);
    }

    public static SyncCapsPacket decode(FriendlyByteBuf buf) {
        int defaultLimit = buf.m_130242_();
        Map<ResourceLocation, Integer> limits = readMap(buf);
        Map<ResourceLocation, Integer> counts = readMap(buf);
        // Wraps the collection read from the buffer in a HashSet to match the Set field type.
        Set<ResourceLocation> banned = new HashSet<>(buf.m_236845_(FriendlyByteBuf::m_130281_));
        return new SyncCapsPacket(defaultLimit, limits, counts, banned);
    }

    public static void handle(SyncCapsPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // enqueueWork runs the cache update on the main thread rather than the network thread that
        // decoded the packet.
        ctx.get().enqueueWork(() -> ClientCapsCache.set(
                pkt.defaultLimit, pkt.limits, pkt.counts, pkt.banned));
        // Marks the packet handled so Forge does not report it as unprocessed.
        ctx.get().setPacketHandled(true);
    }

    private static void writeMap(FriendlyByteBuf buf, Map<ResourceLocation, Integer> map) {
        // The entry count goes first so readMap knows how many id-number pairs follow; an empty
        // map writes only a count of 0.
        buf.m_130130_(map.size());
        map.forEach((id, n) -> {
            buf.m_130085_(id);
            buf.m_130130_(n);
        });
    }

    private static Map<ResourceLocation, Integer> readMap(FriendlyByteBuf buf) {
        int size = buf.m_130242_();
        Map<ResourceLocation, Integer> map = new HashMap<>();
        for (int i = 0; i < size; i++) {
            // Each pair is put in the order it arrives, so a repeated id keeps its later value.
            map.put(buf.m_130281_(), buf.m_130242_());
        }
        return map;
    }
}
