/*
 * Round-trips one SyncCapsPacket through an unpooled buffer: it encodes, decodes, then handles the
 * packet as a server-to-client message. It then checks that the static ClientCapsCache holds the
 * packet's limits, counts and bans.
 */
package com.jallavex.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import com.jallavex.limits.ClientCapsCache;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import org.junit.jupiter.api.Test;

class SyncCapsPacketTest {
    private static final ResourceLocation GURA = new ResourceLocation("mineminenomi", "gura_gura_no_mi");
    private static final ResourceLocation MERA = new ResourceLocation("mineminenomi", "mera_mera_no_mi");
    private static final ResourceLocation GOMU = new ResourceLocation("mineminenomi", "gomu_gomu_no_mi");

    @Test
    void theCapsCrossTheWireAndReachTheClientCache() {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // As the assertions read it: a default limit of 300, own limits of 1 for gura and 200 for
        // mera, a count of 2 for mera, and gomu banned.
        SyncCapsPacket.encode(new SyncCapsPacket(300, Map.of(GURA, 1, MERA, 200), Map.of(MERA, 2), Set.of(GOMU)), buf);
        NetworkEvent.Context context = new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT);
        SyncCapsPacket.handle(SyncCapsPacket.decode(buf), () -> context);

        // No bytes left means decode read exactly as much as encode wrote, so a field written by
        // one side only shows up here.
        assertEquals(0, buf.source().readableBytes(), "decode reads every byte encode wrote");
        assertTrue(context.getPacketHandled());
        assertTrue(ClientCapsCache.hasData());
        assertEquals(1, ClientCapsCache.limit(GURA));
        assertEquals(200, ClientCapsCache.limit(MERA));
        assertEquals(300, ClientCapsCache.limit(GOMU), "a fruit without its own limit gets the default");
        assertEquals(2, ClientCapsCache.count(MERA));
        // Gura has its own limit but no count entry, and its count reads back as 0.
        assertEquals(0, ClientCapsCache.count(GURA));
        assertTrue(ClientCapsCache.banned(GOMU));
        assertFalse(ClientCapsCache.banned(MERA));
    }
}
