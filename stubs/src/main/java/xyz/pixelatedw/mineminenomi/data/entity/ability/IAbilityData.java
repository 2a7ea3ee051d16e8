// Stand-in for Mine Mine no Mi's xyz.pixelatedw.mineminenomi.data.entity.ability.IAbilityData: unlocked, equipped and passive abilities.
package xyz.pixelatedw.mineminenomi.data.entity.ability;

import java.util.List;
import java.util.function.Predicate;

import xyz.pixelatedw.mineminenomi.api.abilities.AbilityCore;
import xyz.pixelatedw.mineminenomi.api.abilities.IAbility;

public interface IAbilityData {
    List<AbilityCore> getUnlockedAbilities();

    void addUnlockedAbility(AbilityCore core);

    List<IAbility> getEquippedAbilities();

    void addEquippedAbility(IAbility ability);

    List<IAbility> getPassiveAbilities(Predicate<IAbility> check);

    void addPassiveAbility(IAbility ability);

    void clearUnlockedAbilities(Predicate<AbilityCore> check);

    void clearPassiveAbilities(Predicate<IAbility> check);

    void clearEquippedAbilities(Predicate<IAbility> check);
}
