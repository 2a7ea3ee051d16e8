// Stand-in for Minecraft's net.minecraft.world.Container: numbered item slots.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    /** getContainerSize */
    int m_6643_();

    /** getItem */
    ItemStack m_8020_(int slot);

    /** setItem */
    void m_6836_(int slot, ItemStack stack);

    /** removeItemNoUpdate */
    ItemStack m_8016_(int slot);

    /** clearContent */
    void m_6211_();

    /** setChanged */
    default void m_6596_() {
    }
}
