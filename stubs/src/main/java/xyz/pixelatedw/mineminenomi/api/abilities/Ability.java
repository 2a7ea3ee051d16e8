// Stand-in for Mine Mine no Mi's xyz.pixelatedw.mineminenomi.api.abilities.Ability: an ability that can be disabled.
package xyz.pixelatedw.mineminenomi.api.abilities;

public class Ability implements IAbility {
    private final AbilityCore core;
    private boolean disabled;

    public Ability(AbilityCore core) {
        this.core = core;
    }

    @Override
    public AbilityCore getCore() {
        return core;
    }

    public void setDisabled(boolean value) {
        disabled = value;
    }
}
