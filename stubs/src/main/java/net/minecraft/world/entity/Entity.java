// Stand-in for Minecraft's net.minecraft.world.entity.Entity (with Forge's persistent data and capabilities).
package net.minecraft.world.entity;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

public abstract class Entity {
    /** tickCount */
    public int f_19797_;
    private UUID uuid = UUID.randomUUID();
    private Level level;
    private double x;
    private double y;
    private double z;
    private boolean removed;
    private boolean noGravity;
    private CompoundTag persistentData = new CompoundTag();
    private final Map<ResourceLocation, ICapabilitySerializable> capabilities;

    protected Entity(Level level) {
        this.level = level;
        AttachCapabilitiesEvent<Entity> attach = new AttachCapabilitiesEvent<>(this);
        MinecraftForge.EVENT_BUS.post(attach);
        capabilities = attach.getCapabilities();
    }

    /** getUUID */
    public UUID m_20148_() {
        return uuid;
    }

    /** setUUID */
    public void m_20084_(UUID newUuid) {
        uuid = newUuid;
    }

    /** level */
    public Level m_9236_() {
        return level;
    }

    public void setLevel(Level newLevel) {
        level = newLevel;
    }

    /** getX */
    public double m_20185_() {
        return x;
    }

    /** getY */
    public double m_20186_() {
        return y;
    }

    /** getZ */
    public double m_20189_() {
        return z;
    }

    /** setPos */
    public void m_6034_(double newX, double newY, double newZ) {
        x = newX;
        y = newY;
        z = newZ;
    }

    /** teleportTo */
    public void m_6027_(double newX, double newY, double newZ) {
        m_6034_(newX, newY, newZ);
    }

    /** blockPosition */
    public BlockPos m_20183_() {
        return BlockPos.m_274561_(x, y, z);
    }

    /** getBoundingBox: a small box around the entity's feet. */
    public AABB m_20191_() {
        // Every entity gets the same 0.6 by 1.8 box, unlike Minecraft, where the size depends on
        // the entity type and pose.
        return new AABB(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3);
    }

    /** setNoGravity */
    public void m_20242_(boolean value) {
        noGravity = value;
    }

    /** isAlive */
    public boolean m_6084_() {
        return !removed;
    }

    /** discard */
    public void m_146870_() {
        removed = true;
    }

    /** kill */
    public void m_6074_() {
        m_146870_();
    }

    /** tick */
    public void m_8119_() {
        // Only counts ticks, unlike Minecraft, whose tick also moves the entity and runs its base
        // tick.
        f_19797_++;
    }

    /** Forge's persistent data, saved under "ForgeData". */
    public CompoundTag getPersistentData() {
        return persistentData;
    }

    /** Forge's capability lookup over the attached providers. */
    public <T> LazyOptional<T> getCapability(Capability<T> capability) {
        for (ICapabilitySerializable provider : capabilities.values()) {
            LazyOptional<T> found = provider.getCapability(capability);
            if (found.resolve().isPresent()) {
                return found;
            }
        }
        return LazyOptional.empty();
    }

    /** saveWithoutId */
    public CompoundTag m_20240_(CompoundTag tag) {
        // Writes only position, UUID, NoGravity, Forge data and capabilities, far fewer keys than
        // Minecraft writes.
        ListTag pos = new ListTag();
        for (double d : new double[]{x, y, z}) {
            CompoundTag holder = new CompoundTag();
            holder.m_128347_("v", d);
            pos.add(holder.m_128423_("v"));
        }
        tag.m_128365_("Pos", pos);
        tag.m_128362_("UUID", uuid);
        tag.m_128379_("NoGravity", noGravity);
        tag.m_128365_("ForgeData", persistentData.m_6426_());
        CompoundTag caps = new CompoundTag();
        capabilities.forEach((key, provider) -> caps.m_128365_(key.toString(), provider.serializeNBT()));
        tag.m_128365_("ForgeCaps", caps);
        return tag;
    }

    /** load */
    public void m_20258_(CompoundTag tag) {
        ListTag pos = tag.m_128437_("Pos", 6);
        if (pos.size() == 3) {
            m_6034_(((net.minecraft.nbt.NumericTag) pos.get(0)).m_7061_(), ((net.minecraft.nbt.NumericTag) pos.get(1)).m_7061_(),
                    ((net.minecraft.nbt.NumericTag) pos.get(2)).m_7061_());
        }
        if (tag.m_128403_("UUID")) {
            uuid = tag.m_128342_("UUID");
        }
        noGravity = tag.m_128471_("NoGravity");
        persistentData = tag.m_128469_("ForgeData").m_6426_();
        CompoundTag caps = tag.m_128469_("ForgeCaps");
        capabilities.forEach((key, provider) -> {
            if (caps.m_128441_(key.toString())) {
                provider.deserializeNBT(caps.m_128469_(key.toString()));
            }
        });
    }
}
