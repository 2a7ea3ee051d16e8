// Stand-in for Infusion no Mi's net.blitz.infusion.init.InfusionWeapons: which weapons take an infusion (swords).
package net.blitz.infusion.init;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;

public final class InfusionWeapons {
    private InfusionWeapons() {
    }

    public static boolean isSupported(ItemStack stack) {
        return !stack.m_41619_() && stack.m_41720_() instanceof SwordItem;
    }
}
