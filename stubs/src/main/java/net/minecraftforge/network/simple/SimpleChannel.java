// Stand-in for Forge's net.minecraftforge.network.simple.SimpleChannel: messages encoded to bytes with their id,
// sent on the player's connection and, for the local client, decoded and handled there.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private record Message<M>(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
    }

    /** One message as it crosses the connection: the channel and the encoded bytes. */
    public record Encoded(ResourceLocation channel, byte[] bytes) {
    }

    private final ResourceLocation name;
    private final Supplier<String> version;
    private final Predicate<String> serverAccepted;
    private final Map<Integer, Message<?>> byId = new HashMap<>();
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> serverAccepted) {
        this.name = name;
        this.version = version;
        this.serverAccepted = serverAccepted;
    }

    public ResourceLocation name() {
        return name;
    }

    /** A client with the same mod reports the same version. */
    public boolean acceptsClient() {
        // The channel's own version is tested, as if the client reported the same one, while Forge
        // tests the version the client actually sent.
        return serverAccepted.test(version.get());
    }

    public <M> void registerMessage(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                                    Optional<NetworkDirection> direction) {
        // The direction argument is ignored here, while Forge uses it to limit which way the
        // message may travel.
        Message<M> message = new Message<>(id, type, encoder, decoder, handler);
        byId.put(id, message);
        byType.put(type, message);
    }

    public boolean isRemotePresent(Connection connection) {
        return connection.channels().contains(name);
    }

    @SuppressWarnings("unchecked")
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        Message<M> registered = (Message<M>) byType.get(message.getClass());
        if (registered == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass());
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130130_(registered.id());
        registered.encoder().accept(message, buf);
        byte[] bytes = new byte[buf.source().readableBytes()];
        buf.source().readBytes(bytes);
        ServerPlayer player = target.player();
        // Nothing crosses a real connection: the bytes are recorded on the player's connection
        // and, for the local client, handled at once on this thread.
        player.f_8906_.sent().add(new Encoded(name, bytes));
        Minecraft client = Minecraft.m_91087_();
        if (client != null && client.isClientOf(player)) {
            receive(bytes);
        }
    }

    /** The client side: decodes the bytes and hands the message to its handler. */
    @SuppressWarnings("unchecked")
    private <M> void receive(byte[] bytes) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
        Message<M> registered = (Message<M>) byId.get(buf.m_130242_());
        M decoded = registered.decoder().apply(buf);
        NetworkEvent.Context context = new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT);
        registered.handler().accept(decoded, () -> context);
        if (!context.getPacketHandled()) {
            org.apache.logging.log4j.LogManager.getLogger().warn("Unhandled message {} on channel {}", decoded, name);
        }
    }
}
