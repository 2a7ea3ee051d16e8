// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BaseContainerBlockEntity: 27 slots saved as "Items".
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ContainerBlockEntity extends BlockEntity implements Container {
    private final SimpleContainer items = new SimpleContainer(27);

    protected ContainerBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    @Override
    public int m_6643_() {
        return items.m_6643_();
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return items.m_8020_(slot);
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        items.m_6836_(slot, stack);
        m_6596_();
    }

    @Override
    public ItemStack m_8016_(int slot) {
        // Minecraft's removeItemNoUpdate takes the stack without marking the block entity changed.
        // This stub marks it changed as well.
        m_6596_();
        return items.m_8016_(slot);
    }

    @Override
    public void m_6211_() {
        items.m_6211_();
    }

    @Override
    public CompoundTag m_187482_() {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Items", items.save());
        return tag;
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        items.load(tag.m_128437_("Items", 10));
    }

    /** The slots as a list, as a BlockEntityTag on an item holds them. */
    public ListTag itemsTag() {
        return items.save();
    }
}
