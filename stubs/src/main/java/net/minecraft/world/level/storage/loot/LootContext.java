// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootContext: one roll of a table (with Forge's table id).
package net.minecraft.world.level.storage.loot;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

public class LootContext {
    private final ServerLevel level;
    private final ResourceLocation tableId;

    public LootContext(ServerLevel level, ResourceLocation tableId) {
        this.level = level;
        this.tableId = tableId;
    }

    /** getRandom */
    public RandomSource m_230907_() {
        return level.m_213780_();
    }
}
