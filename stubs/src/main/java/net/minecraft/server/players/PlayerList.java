// Stand-in for Minecraft's net.minecraft.server.players.PlayerList: who is online; player files read at join and
// written at leave, with Forge's login and logout events.
package net.minecraft.server.players;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.apache.logging.log4j.LogManager;

/**
 * Keeps online players in join order, reading each player's UUID-named .dat file at join and
 * writing it at leave.
 */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** getPlayers */
    public List<ServerPlayer> m_11314_() {
        return players;
    }

    /** getPlayer(UUID) */
    @Nullable
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer player : players) {
            if (player.m_20148_().equals(id)) {
                return player;
            }
        }
        return null;
    }

    /** getPlayerByName */
    @Nullable
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.m_36316_().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    private File file(UUID id) {
        return new File(server.m_129843_(LevelResource.f_78176_).toFile(), id + ".dat");
    }

    /** placeNewPlayer: reads the player's file, if any, adds the player to the world and logs them in. */
    public void add(ServerPlayer player) {
        File file = file(player.m_20148_());
        if (file.exists()) {
            try {
                player.m_20258_(NbtIo.m_128937_(file));
            } catch (IOException e) {
                LogManager.getLogger().warn("Failed to load player data for {}", player.m_36316_().getName());
            }
        }
        players.add(player);
        player.m_9236_().m_7967_(player);
        Minecraft client = Minecraft.m_91087_();
        if (client != null) {
            client.update(player);
        }
        // The join notice only goes to the console, unlike Minecraft, which broadcasts it to every
        // player's chat.
        server.print(player.m_36316_().getName() + " joined the game");
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** save: writes the player's file. */
    public void save(ServerPlayer player) {
        File file = file(player.m_20148_());
        file.getParentFile().mkdirs();
        try {
            NbtIo.m_128944_(player.m_20240_(new CompoundTag()), file);
        } catch (IOException e) {
            LogManager.getLogger().warn("Failed to save player data for {}", player.m_36316_().getName());
        }
    }

    /** remove: the player disconnects: logged out, saved and taken out of the world. */
    public void remove(ServerPlayer player) {
        player.m_6915_();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        players.remove(player);
        player.m_146870_();
        Minecraft client = Minecraft.m_91087_();
        if (client != null && client.isClientOf(player)) {
            Minecraft.start(null);
        }
        // The leave notice only goes to the console, unlike Minecraft, which broadcasts it to
        // players.
        server.print(player.m_36316_().getName() + " left the game");
    }
}
