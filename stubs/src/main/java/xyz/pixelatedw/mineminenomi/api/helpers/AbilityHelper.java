// Stand-in for Mine Mine no Mi's xyz.pixelatedw.mineminenomi.api.helpers.AbilityHelper.
package xyz.pixelatedw.mineminenomi.api.helpers;

import java.util.function.Predicate;

import net.minecraft.world.entity.player.Player;

import xyz.pixelatedw.mineminenomi.api.abilities.Ability;
import xyz.pixelatedw.mineminenomi.api.abilities.IAbility;
import xyz.pixelatedw.mineminenomi.data.entity.ability.AbilityCapability;

public final class AbilityHelper {
    private AbilityHelper() {
    }

    /** Lifts the disabled state of the player's matching equipped abilities. */
    public static void enableAbilities(Player player, Predicate<IAbility> check) {
        AbilityCapability.get(player).ifPresent(data -> data.getEquippedAbilities().stream()
                .filter(check)
                .filter(Ability.class::isInstance)
                .forEach(ability -> ((Ability) ability).setDisabled(false)));
    }
}
