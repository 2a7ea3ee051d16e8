// Stand-in for Minecraft's net.minecraft.world.level.block.Block: a block type, with the block entity it holds.
package net.minecraft.world.level.block;

import java.util.function.BiFunction;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class Block implements ItemLike {
    private final BlockState defaultState = new BlockState(this);
    @Nullable
    private final BiFunction<BlockPos, BlockState, BlockEntity> blockEntity;
    private Item item;

    public Block(@Nullable BiFunction<BlockPos, BlockState, BlockEntity> blockEntity) {
        this.blockEntity = blockEntity;
    }

    /** defaultBlockState */
    public BlockState m_49966_() {
        return defaultState;
    }

    /** newBlockEntity: null for a block without one. */
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return blockEntity == null ? null : blockEntity.apply(pos, state);
    }

    public void setItem(Item item) {
        this.item = item;
    }

    @Override
    public Item m_5456_() {
        // Minecraft's asItem falls back to air for a block that has no item. This stub returns
        // null until a BlockItem calls setItem.
        return item;
    }
}
