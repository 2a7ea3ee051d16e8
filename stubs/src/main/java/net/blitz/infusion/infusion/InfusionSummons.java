// Stand-in for Infusion no Mi's summon: the held infused weapon is kept in the player's persistent data under
// "infusion_summoned_weapons" while its animal is out, and comes back to the hand when called off.
package net.blitz.infusion.infusion;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class InfusionSummons {
    public static final String KEY = "infusion_summoned_weapons";

    private InfusionSummons() {
    }

    /** Summons with the held infused weapon, or calls the summon off, giving the weapon back. */
    public static void toggle(ServerPlayer player) {
        CompoundTag summoned = player.getPersistentData().m_128469_(KEY);
        int selected = player.m_150109_().f_35977_;
        if (!summoned.m_128456_()) {
            for (String key : summoned.m_128431_()) {
                player.m_150109_().m_36054_(ItemStack.m_41712_(summoned.m_128469_(key)));
            }
            player.getPersistentData().m_128473_(KEY);
            player.m_213846_(Component.m_237113_("Your summon returns to its weapon."));
            return;
        }
        ItemStack weapon = player.m_150109_().m_8020_(selected);
        if (InfusionData.getFruit(weapon) == null) {
            player.m_213846_(Component.m_237113_("Hold an infused weapon to summon."));
            return;
        }
        summoned.m_128365_(InfusionData.getFruit(weapon).m_135815_(), weapon.m_41739_(new CompoundTag()));
        player.getPersistentData().m_128365_(KEY, summoned);
        player.m_150109_().m_6836_(selected, ItemStack.f_41583_);
        player.m_213846_(Component.m_237113_("The weapon's animal is summoned."));
    }
}
