// Stand-in for Forge's net.minecraftforge.network.NetworkRegistry: the mod channels and their version markers.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    /** What a side without the channel reports. */
    public static final Marker ABSENT = new Marker("ABSENT \uD83E\uDD14");
    /** What a vanilla side is accepted as. */
    public static final String ACCEPTVANILLA = "ALLOWVANILLA \uD83D\uDC4D";

    private static final List<SimpleChannel> CHANNELS = new ArrayList<>();

    private NetworkRegistry() {
    }

    public record Marker(String version) {
    }

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> version,
                                                 Predicate<String> clientAccepted, Predicate<String> serverAccepted) {
        SimpleChannel channel = new SimpleChannel(name, version, serverAccepted);
        CHANNELS.add(channel);
        return channel;
    }

    /** The login handshake with a modded client that has the same mods: each channel whose version is accepted is present. */
    public static void handshake(Connection connection) {
        for (SimpleChannel channel : CHANNELS) {
            if (channel.acceptsClient()) {
                connection.channels().add(channel.name());
            }
        }
    }
}
