// Stand-in for Forge's net.minecraftforge.common.capabilities.ICapabilitySerializable: attached data that is saved.
package net.minecraftforge.common.capabilities;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.util.LazyOptional;

public interface ICapabilitySerializable {
    <T> LazyOptional<T> getCapability(Capability<T> capability);

    CompoundTag serializeNBT();

    void deserializeNBT(CompoundTag tag);
}
