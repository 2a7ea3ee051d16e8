// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity (with Forge's capability lookup).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public abstract class BlockEntity {
    private final BlockPos pos;
    private final BlockState state;
    private boolean changed;

    protected BlockEntity(BlockPos pos, BlockState state) {
        this.pos = pos;
        this.state = state;
    }

    /** getBlockPos */
    public BlockPos m_58899_() {
        return pos;
    }

    /** getBlockState */
    public BlockState m_58900_() {
        return state;
    }

    /** setChanged */
    public void m_6596_() {
        // Minecraft's setChanged tells the level that the chunk needs saving and updates
        // comparators. This stub only sets a flag.
        changed = true;
    }

    /** Forge's getCapability: none by default. */
    public <T> LazyOptional<T> getCapability(Capability<T> capability) {
        return LazyOptional.empty();
    }

    /** saveWithoutMetadata */
    public abstract CompoundTag m_187482_();

    /** load */
    public abstract void m_142466_(CompoundTag tag);
}
