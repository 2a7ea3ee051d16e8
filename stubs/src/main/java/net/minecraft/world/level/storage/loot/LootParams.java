// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootParams: what a table is rolled with.
package net.minecraft.world.level.storage.loot;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

public class LootParams {
    private final ServerLevel level;

    private LootParams(ServerLevel level) {
        this.level = level;
    }

    /** getLevel */
    public ServerLevel m_287258_() {
        return level;
    }

    public static class Builder {
        private final ServerLevel level;

        public Builder(ServerLevel level) {
            this.level = level;
        }

        /** create */
        public LootParams m_287235_(LootContextParamSet params) {
            // Minecraft throws when a parameter that the set requires is missing. This stub
            // ignores the set.
            return new LootParams(level);
        }
    }
}
