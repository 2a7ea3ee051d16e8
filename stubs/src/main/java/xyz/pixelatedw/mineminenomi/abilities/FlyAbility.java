// Stand-in for Mine Mine no Mi's xyz.pixelatedw.mineminenomi.abilities.FlyAbility: a passive that lets its user fly while not paused.
package xyz.pixelatedw.mineminenomi.abilities;

import xyz.pixelatedw.mineminenomi.api.abilities.Ability;
import xyz.pixelatedw.mineminenomi.api.abilities.AbilityCore;

public class FlyAbility extends Ability {
    private boolean paused;

    public FlyAbility(AbilityCore core) {
        super(core);
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean value) {
        paused = value;
    }
}
