// Stand-in for Mine Mine no Mi's xyz.pixelatedw.mineminenomi.api.abilities.AbilityCategory.
package xyz.pixelatedw.mineminenomi.api.abilities;

import java.util.function.Predicate;

public enum AbilityCategory {
    DEVIL_FRUITS, RACIAL, HAKI;

    public Predicate<AbilityCore> isCorePartofCategory() {
        return core -> core.getCategory() == this;
    }

    public Predicate<IAbility> isAbilityPartofCategory() {
        return ability -> ability.getCore().getCategory() == this;
    }
}
