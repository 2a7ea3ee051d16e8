// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: a 16x16 column's block entities.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk {
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();

    /** getBlockEntities */
    public Map<BlockPos, BlockEntity> m_62954_() {
        return blockEntities;
    }
}
