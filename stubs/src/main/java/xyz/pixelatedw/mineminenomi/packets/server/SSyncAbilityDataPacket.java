// Stand-in for Mine Mine no Mi's xyz.pixelatedw.mineminenomi.packets.server.SSyncAbilityDataPacket: a player's abilities, for clients.
package xyz.pixelatedw.mineminenomi.packets.server;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

import xyz.pixelatedw.mineminenomi.data.entity.ability.AbilityCapability;

public class SSyncAbilityDataPacket {
    private final UUID player;
    private final CompoundTag data;

    public SSyncAbilityDataPacket(Player player) {
        this.player = player.m_20148_();
        this.data = player.getCapability(AbilityCapability.INSTANCE).resolve()
                .map(abilities -> ((AbilityCapability) abilities).serializeNBT()).orElse(new CompoundTag());
    }

    /** On a client: its copy of that player takes the ability data. */
    public void handle(Player clientPlayer) {
        if (clientPlayer.m_20148_().equals(player)) {
            clientPlayer.getCapability(AbilityCapability.INSTANCE).resolve()
                    .ifPresent(abilities -> ((AbilityCapability) abilities).deserializeNBT(data));
        }
    }
}
