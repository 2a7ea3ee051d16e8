// Stand-in for Forge's net.minecraftforge.common.util.FakePlayerFactory: one fake player per profile and level.
package net.minecraftforge.common.util;

import java.util.HashMap;
import java.util.Map;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;

public final class FakePlayerFactory {
    private static final Map<GameProfile, FakePlayer> PLAYERS = new HashMap<>();
    private static ServerLevel madeIn;

    private FakePlayerFactory() {
    }

    public static synchronized FakePlayer get(ServerLevel level, GameProfile profile) {
        // Switching levels drops every cached player here, which Forge does not do.
        if (madeIn != level) {
            PLAYERS.clear();
            madeIn = level;
        }
        return PLAYERS.computeIfAbsent(profile, p -> new FakePlayer(level, p));
    }
}
