// Stand-in for Minecraft's net.minecraft.client.Minecraft: the local client of a LAN world, played by the first player to join.
package net.minecraft.client;

import javax.annotation.Nullable;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public class Minecraft {
    private static Minecraft instance;

    /** player */
    @Nullable
    public LocalPlayer f_91074_;

    /** getInstance: null while no local client runs. */
    public static Minecraft m_91087_() {
        return instance;
    }

    public static void start(@Nullable Minecraft client) {
        instance = client;
    }

    public boolean isClientOf(ServerPlayer player) {
        return f_91074_ != null && f_91074_.m_20148_().equals(player.m_20148_());
    }

    /** The client's copy of its player, brought up to date as the server's updates would. */
    public void update(ServerPlayer player) {
        if (isClientOf(player)) {
            f_91074_.m_20258_(player.m_20240_(new CompoundTag()));
            f_91074_.m_150109_().f_35977_ = player.m_150109_().f_35977_;
        }
    }
}
