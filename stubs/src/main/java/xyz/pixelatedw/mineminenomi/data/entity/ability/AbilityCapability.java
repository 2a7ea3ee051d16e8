// Stand-in for Mine Mine no Mi's xyz.pixelatedw.mineminenomi.data.entity.ability.AbilityCapability: a player's abilities,
// saved by name under ForgeCaps/mineminenomi:ability_data.
package xyz.pixelatedw.mineminenomi.data.entity.ability;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;

import xyz.pixelatedw.mineminenomi.abilities.FlyAbility;
import xyz.pixelatedw.mineminenomi.api.abilities.AbilityCore;
import xyz.pixelatedw.mineminenomi.api.abilities.IAbility;

public class AbilityCapability implements IAbilityData, ICapabilitySerializable {
    public static final Capability<IAbilityData> INSTANCE = new Capability<>("mineminenomi:ability_data");

    private final List<AbilityCore> unlocked = new ArrayList<>();
    private final List<IAbility> equipped = new ArrayList<>();
    private final List<IAbility> passives = new ArrayList<>();

    public static Optional<IAbilityData> get(Entity entity) {
        return entity.getCapability(INSTANCE).resolve();
    }

    @Override
    public List<AbilityCore> getUnlockedAbilities() {
        return unlocked;
    }

    @Override
    public void addUnlockedAbility(AbilityCore core) {
        if (!unlocked.contains(core)) {
            unlocked.add(core);
        }
    }

    @Override
    public List<IAbility> getEquippedAbilities() {
        return equipped;
    }

    @Override
    public void addEquippedAbility(IAbility ability) {
        equipped.add(ability);
    }

    @Override
    public List<IAbility> getPassiveAbilities(Predicate<IAbility> check) {
        return passives.stream().filter(check).toList();
    }

    @Override
    public void addPassiveAbility(IAbility ability) {
        passives.add(ability);
    }

    @Override
    public void clearUnlockedAbilities(Predicate<AbilityCore> check) {
        unlocked.removeIf(check);
    }

    @Override
    public void clearPassiveAbilities(Predicate<IAbility> check) {
        passives.removeIf(check);
    }

    @Override
    public void clearEquippedAbilities(Predicate<IAbility> check) {
        equipped.removeIf(check);
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability) {
        return capability == INSTANCE ? LazyOptional.of(this).cast() : LazyOptional.empty();
    }

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        ListTag unlockedTag = new ListTag();
        unlocked.forEach(core -> unlockedTag.add(StringTag.m_129297_(core.getName())));
        tag.m_128365_("unlocked", unlockedTag);
        ListTag equippedTag = new ListTag();
        equipped.forEach(ability -> equippedTag.add(StringTag.m_129297_(ability.getCore().getName())));
        tag.m_128365_("equipped", equippedTag);
        ListTag passiveTag = new ListTag();
        passives.forEach(ability -> passiveTag.add(StringTag.m_129297_(ability.getCore().getName()
                + (ability instanceof FlyAbility fly && fly.isPaused() ? "#paused" : ""))));
        tag.m_128365_("passives", passiveTag);
        return tag;
    }

    @Override
    public void deserializeNBT(CompoundTag tag) {
        unlocked.clear();
        equipped.clear();
        passives.clear();
        ListTag unlockedTag = tag.m_128437_("unlocked", 8);
        for (int i = 0; i < unlockedTag.size(); i++) {
            AbilityCore core = AbilityCore.byName(unlockedTag.m_128778_(i));
            if (core != null) {
                unlocked.add(core);
            }
        }
        ListTag equippedTag = tag.m_128437_("equipped", 8);
        for (int i = 0; i < equippedTag.size(); i++) {
            AbilityCore core = AbilityCore.byName(equippedTag.m_128778_(i));
            if (core != null) {
                equipped.add(core.createAbility());
            }
        }
        ListTag passiveTag = tag.m_128437_("passives", 8);
        for (int i = 0; i < passiveTag.size(); i++) {
            String[] name = passiveTag.m_128778_(i).split("#");
            AbilityCore core = AbilityCore.byName(name[0]);
            if (core != null) {
                IAbility ability = core.createAbility();
                if (ability instanceof FlyAbility fly) {
                    fly.setPaused(name.length > 1);
                }
                passives.add(ability);
            }
        }
    }
}
