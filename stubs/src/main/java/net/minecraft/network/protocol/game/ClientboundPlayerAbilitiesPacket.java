// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket: the flight flags for the client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.player.Abilities;

public class ClientboundPlayerAbilitiesPacket implements Packet<Object> {
    private final boolean flying;
    private final boolean mayfly;

    /**
     * Only flight flags are kept; the game's packet also sends invulnerability, instabuild and
     * speeds.
     */
    public ClientboundPlayerAbilitiesPacket(Abilities abilities) {
        this.flying = abilities.f_35935_;
        this.mayfly = abilities.f_35936_;
    }

    @Override
    public String toString() {
        return "abilities flying=" + flying + " mayfly=" + mayfly;
    }
}
