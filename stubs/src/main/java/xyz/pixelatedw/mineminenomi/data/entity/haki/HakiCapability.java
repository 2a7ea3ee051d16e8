// Stand-in for Mine Mine no Mi's xyz.pixelatedw.mineminenomi.data.entity.haki.HakiCapability: a player's haki, under
// ForgeCaps/mineminenomi:haki_data.
package xyz.pixelatedw.mineminenomi.data.entity.haki;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;

public class HakiCapability implements IHakiData, ICapabilitySerializable {
    public static final Capability<IHakiData> INSTANCE = new Capability<>("mineminenomi:haki_data");

    /**
     * This stub keeps and saves only the overuse counter, while the mod's haki data also tracks
     * haki experience.
     */
    private int overuse;

    public static Optional<IHakiData> get(Entity entity) {
        return entity.getCapability(INSTANCE).resolve();
    }

    @Override
    public int getHakiOveruse() {
        return overuse;
    }

    @Override
    public void setHakiOveruse(int value) {
        overuse = value;
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability) {
        return capability == INSTANCE ? LazyOptional.of(this).cast() : LazyOptional.empty();
    }

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("hakiOveruse", overuse);
        return tag;
    }

    @Override
    public void deserializeNBT(CompoundTag tag) {
        overuse = tag.m_128451_("hakiOveruse");
    }
}
