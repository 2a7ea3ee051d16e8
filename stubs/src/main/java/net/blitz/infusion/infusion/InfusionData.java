// Stand-in for Infusion no Mi's net.blitz.infusion.infusion.InfusionData: a weapon's infusion, kept in its tag
// compound "infusion" ("fruit" id string, "id" UUID, "affinity" boolean).
package net.blitz.infusion.infusion;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class InfusionData {
    public static final String TAG = "infusion";
    private static final String FRUIT = "fruit";
    private static final String ID = "id";
    private static final String AFFINITY = "affinity";

    private InfusionData() {
    }

    /** Seals {@code fruit} into the weapon under the copy id {@code id}. */
    public static void setFruit(ItemStack weapon, ResourceLocation fruit, UUID id) {
        CompoundTag infusion = infusion(weapon);
        infusion.m_128359_(FRUIT, fruit.toString());
        infusion.m_128362_(ID, id);
        weapon.m_41784_().m_128365_(TAG, infusion);
    }

    @Nullable
    public static ResourceLocation getFruit(ItemStack weapon) {
        CompoundTag infusion = existing(weapon);
        String raw = infusion == null ? "" : infusion.m_128461_(FRUIT);
        return raw.isEmpty() ? null : ResourceLocation.m_135820_(raw);
    }

    @Nullable
    public static UUID getId(ItemStack weapon) {
        CompoundTag infusion = existing(weapon);
        return infusion != null && infusion.m_128403_(ID) ? infusion.m_128342_(ID) : null;
    }

    /** Takes the fruit and its id off the weapon; the registration in InfusedFruitsData is left to the caller. */
    public static void removeFruit(ItemStack weapon) {
        CompoundTag infusion = existing(weapon);
        if (infusion == null) {
            return;
        }
        infusion.m_128473_(FRUIT);
        infusion.m_128473_(ID);
        if (infusion.m_128456_()) {
            weapon.m_41783_().m_128473_(TAG);
        }
    }

    /** Affinity: the weapon is ready to take a fruit. */
    public static void setAffinity(ItemStack weapon, boolean affinity) {
        CompoundTag infusion = infusion(weapon);
        infusion.m_128379_(AFFINITY, affinity);
        weapon.m_41784_().m_128365_(TAG, infusion);
    }

    public static boolean hasAffinity(ItemStack weapon) {
        CompoundTag infusion = existing(weapon);
        return infusion != null && infusion.m_128471_(AFFINITY);
    }

    /** The weapon's infusion compound, or null when it has none. */
    @Nullable
    private static CompoundTag existing(ItemStack weapon) {
        CompoundTag tag = weapon.m_41619_() ? null : weapon.m_41783_();
        return tag != null && tag.m_128425_(TAG, 10) ? tag.m_128469_(TAG) : null;
    }

    /** The weapon's infusion compound, or a new one the caller puts back under TAG. */
    private static CompoundTag infusion(ItemStack weapon) {
        CompoundTag infusion = existing(weapon);
        return infusion != null ? infusion : new CompoundTag();
    }
}
