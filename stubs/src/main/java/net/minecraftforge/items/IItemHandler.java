// Stand-in for Forge's net.minecraftforge.items.IItemHandler: item slots a block entity offers as a capability.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);
}
