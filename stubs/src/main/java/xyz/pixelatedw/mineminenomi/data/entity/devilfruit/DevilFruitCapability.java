// Stand-in for Mine Mine no Mi's xyz.pixelatedw.mineminenomi.data.entity.devilfruit.DevilFruitCapability: a player's fruit,
// saved in the player file under ForgeCaps/mineminenomi:devil_fruit ("devilFruit", "hasYamiPower", "hasAwakenedFruit").
package xyz.pixelatedw.mineminenomi.data.entity.devilfruit;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;

import xyz.pixelatedw.mineminenomi.items.AkumaNoMiItem;

public class DevilFruitCapability implements IDevilFruit, ICapabilitySerializable {
    public static final Capability<IDevilFruit> INSTANCE = new Capability<>("mineminenomi:devil_fruit");

    @Nullable
    private ResourceLocation fruit;
    private boolean yamiPower;
    private boolean awakened;
    private String morph = "";

    public static Optional<IDevilFruit> get(Entity entity) {
        return entity.getCapability(INSTANCE).resolve();
    }

    @Override
    public Optional<ResourceLocation> getDevilFruit() {
        return Optional.ofNullable(fruit);
    }

    @Override
    public void setDevilFruit(AkumaNoMiItem newFruit) {
        fruit = newFruit.getRegistryKey();
        morph = fruit.m_135815_().contains("_no_mi_") ? fruit.m_135815_() : "";
    }

    @Override
    public void removeDevilFruit() {
        fruit = null;
        yamiPower = false;
    }

    @Override
    public boolean hasYamiPower() {
        return yamiPower;
    }

    @Override
    public void setYamiPower(boolean value) {
        yamiPower = value;
    }

    @Override
    public boolean hasAwakenedFruit() {
        return awakened;
    }

    @Override
    public void setAwakenedFruit(boolean value) {
        awakened = value;
    }

    @Override
    public void clearMorphs() {
        morph = "";
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability) {
        return capability == INSTANCE ? LazyOptional.of(this).cast() : LazyOptional.empty();
    }

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("devilFruit", fruit == null ? "" : fruit.toString());
        tag.m_128379_("hasYamiPower", yamiPower);
        tag.m_128379_("hasAwakenedFruit", awakened);
        tag.m_128359_("morph", morph);
        return tag;
    }

    @Override
    public void deserializeNBT(CompoundTag tag) {
        String id = tag.m_128461_("devilFruit");
        fruit = id.isEmpty() ? null : ResourceLocation.m_135820_(id);
        yamiPower = tag.m_128471_("hasYamiPower");
        awakened = tag.m_128471_("hasAwakenedFruit");
        morph = tag.m_128461_("morph");
    }
}
