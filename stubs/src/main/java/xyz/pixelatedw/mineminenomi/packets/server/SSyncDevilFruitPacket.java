// Stand-in for Mine Mine no Mi's xyz.pixelatedw.mineminenomi.packets.server.SSyncDevilFruitPacket: a player's fruit, for clients.
package xyz.pixelatedw.mineminenomi.packets.server;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

import xyz.pixelatedw.mineminenomi.data.entity.devilfruit.DevilFruitCapability;

public class SSyncDevilFruitPacket {
    private final UUID player;
    private final CompoundTag data;

    public SSyncDevilFruitPacket(Player player) {
        this.player = player.m_20148_();
        this.data = player.getCapability(DevilFruitCapability.INSTANCE).resolve()
                .map(df -> ((DevilFruitCapability) df).serializeNBT()).orElse(new CompoundTag());
    }

    /** On a client: its copy of that player takes the fruit data. */
    public void handle(Player clientPlayer) {
        if (clientPlayer.m_20148_().equals(player)) {
            clientPlayer.getCapability(DevilFruitCapability.INSTANCE).resolve()
                    .ifPresent(df -> ((DevilFruitCapability) df).deserializeNBT(data));
        }
    }
}
