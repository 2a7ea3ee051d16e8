// Stand-in for Mine Mine no Mi's xyz.pixelatedw.mineminenomi.init.ModNetwork: its sync packets to the players who see a player.
package xyz.pixelatedw.mineminenomi.init;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import xyz.pixelatedw.mineminenomi.packets.server.SSyncAbilityDataPacket;
import xyz.pixelatedw.mineminenomi.packets.server.SSyncDevilFruitPacket;

public final class ModNetwork {
    private ModNetwork() {
    }

    /** Every online player sees every other here; the local client applies what it gets. */
    public static void sendToAllTrackingAndSelf(Object packet, Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        for (ServerPlayer online : serverPlayer.f_8924_.m_6846_().m_11314_()) {
            online.f_8906_.sent().add(packet);
            Minecraft client = Minecraft.m_91087_();
            if (client != null && client.isClientOf(online)) {
                if (packet instanceof SSyncDevilFruitPacket sync) {
                    sync.handle(client.f_91074_);
                } else if (packet instanceof SSyncAbilityDataPacket sync) {
                    sync.handle(client.f_91074_);
                }
            }
        }
    }
}
