// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: a player's play connection, keeping what is sent.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

public class ServerGamePacketListenerImpl {
    /** connection */
    public final Connection f_9742_;
    private final List<Object> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(Connection connection) {
        this.f_9742_ = connection;
    }

    /** send */
    public void m_9829_(Packet<?> packet) {
        sent.add(packet);
    }

    /** Everything sent so far, oldest first (game packets and mod messages). */
    public List<Object> sent() {
        return sent;
    }
}
