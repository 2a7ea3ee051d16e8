// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu: the slots of an open screen and the cursor stack.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class AbstractContainerMenu {
    /** slots */
    public final List<Slot> f_38839_ = new ArrayList<>();
    private ItemStack carried = ItemStack.f_41583_;

    /** A menu over the given containers' slots, in order. */
    public AbstractContainerMenu(Container... containers) {
        for (Container container : containers) {
            int shown = container instanceof net.minecraft.world.entity.player.Inventory ? 36 : container.m_6643_();
            for (int i = 0; i < shown; i++) {
                f_38839_.add(new Slot(container, i));
            }
        }
    }

    /** getCarried */
    public ItemStack m_142621_() {
        return carried;
    }

    /** setCarried */
    public void m_142503_(ItemStack stack) {
        carried = stack;
    }
}
