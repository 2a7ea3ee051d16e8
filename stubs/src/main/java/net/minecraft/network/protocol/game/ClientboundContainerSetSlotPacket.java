// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket: sets one slot on the client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public class ClientboundContainerSetSlotPacket implements Packet<Object> {
    private final int containerId;
    private final int slot;
    private final ItemStack item;

    /**
     * The stateId is dropped here, whereas the game's packet keeps it.
     */
    public ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, ItemStack item) {
        this.containerId = containerId;
        this.slot = slot;
        this.item = item.m_41777_();
    }

    @Override
    public String toString() {
        return "set slot " + slot + " of container " + containerId + " to " + item;
    }
}
