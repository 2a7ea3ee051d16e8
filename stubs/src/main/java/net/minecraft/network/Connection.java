// Stand-in for Minecraft's net.minecraft.network.Connection: a client's link, with the mod channels its client has.
package net.minecraft.network;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class Connection {
    private final Set<ResourceLocation> channels = new HashSet<>();

    /** The channels the client announced at login, as Forge's handshake records them. */
    public Set<ResourceLocation> channels() {
        return channels;
    }
}
