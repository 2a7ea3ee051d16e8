// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity: a stack lying in the world.
package net.minecraft.world.entity.item;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private static final int NEVER = 32767;
    private ItemStack item;
    @Nullable
    private UUID thrower;
    private int pickupDelay;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(level);
        m_6034_(x, y, z);
        this.item = item;
    }

    /** getItem */
    public ItemStack m_32055_() {
        return item;
    }

    /** setItem */
    public void m_32045_(ItemStack stack) {
        item = stack;
    }

    /** setThrower */
    public void m_32052_(UUID uuid) {
        thrower = uuid;
    }

    /** getOwner: the entity that threw it, while it's in the level. */
    @Nullable
    public Entity m_19749_() {
        return thrower != null && m_9236_() instanceof ServerLevel level ? level.m_8791_(thrower) : null;
    }

    /** setPickUpDelay */
    public void m_32010_(int ticks) {
        pickupDelay = ticks;
    }

    /** setNeverPickUp */
    public void m_32062_() {
        pickupDelay = NEVER;
    }

    /** Whether a player may take it now. */
    public boolean canBePickedUp() {
        return pickupDelay == 0 && !item.m_41619_() && m_6084_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (pickupDelay > 0 && pickupDelay != NEVER) {
            pickupDelay--;
        }
        if (item.m_41619_()) {
            m_146870_();
        }
    }
}
