// Stand-in for Mine Mine no Mi's xyz.pixelatedw.mineminenomi.handlers.ability.ProgressionHandler.
package xyz.pixelatedw.mineminenomi.handlers.ability;

import net.minecraft.world.entity.player.Player;

import xyz.pixelatedw.mineminenomi.api.abilities.Ability;
import xyz.pixelatedw.mineminenomi.api.abilities.AbilityCategory;
import xyz.pixelatedw.mineminenomi.api.abilities.AbilityCore;
import xyz.pixelatedw.mineminenomi.data.entity.ability.AbilityCapability;
import xyz.pixelatedw.mineminenomi.data.entity.devilfruit.DevilFruitCapability;

public final class ProgressionHandler {
    private static final AbilityCore SWIMMING = AbilityCore.of("swimming", AbilityCategory.RACIAL, Ability::new);

    private ProgressionHandler() {
    }

    /** The racial abilities a player qualifies for: swimming, unless a Devil Fruit has taken it. */
    public static void checkForRacialUnlocks(Player player) {
        boolean fruitUser = DevilFruitCapability.get(player).map(df -> df.getDevilFruit().isPresent() || df.hasYamiPower()).orElse(false);
        AbilityCapability.get(player).ifPresent(data -> {
            if (fruitUser) {
                data.clearUnlockedAbilities(core -> core == SWIMMING);
            } else {
                data.addUnlockedAbility(SWIMMING);
            }
        });
    }
}
