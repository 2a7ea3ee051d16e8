// Stand-in for Mine Mine no Mi's xyz.pixelatedw.mineminenomi.api.abilities.AbilityCore: a kind of ability, by name.
package xyz.pixelatedw.mineminenomi.api.abilities;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public final class AbilityCore {
    private static final Map<String, AbilityCore> BY_NAME = new HashMap<>();

    private final String name;
    private final AbilityCategory category;
    private final Function<AbilityCore, IAbility> factory;

    private AbilityCore(String name, AbilityCategory category, Function<AbilityCore, IAbility> factory) {
        this.name = name;
        this.category = category;
        this.factory = factory;
    }

    /** The core of that name, made once. */
    public static synchronized AbilityCore of(String name, AbilityCategory category, Function<AbilityCore, IAbility> factory) {
        return BY_NAME.computeIfAbsent(name, n -> new AbilityCore(n, category, factory));
    }

    public static synchronized AbilityCore byName(String name) {
        return BY_NAME.get(name);
    }

    public String getName() {
        return name;
    }

    public AbilityCategory getCategory() {
        return category;
    }

    public IAbility createAbility() {
        return factory.apply(this);
    }
}
