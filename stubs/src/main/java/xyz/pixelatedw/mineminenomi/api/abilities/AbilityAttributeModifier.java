// Stand-in for Mine Mine no Mi's xyz.pixelatedw.mineminenomi.api.abilities.AbilityAttributeModifier: an attribute change an ability makes.
package xyz.pixelatedw.mineminenomi.api.abilities;

import java.util.UUID;

import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class AbilityAttributeModifier extends AttributeModifier {
    public AbilityAttributeModifier(UUID id, IAbility ability, String name, double amount, AttributeModifier.Operation operation) {
        super(id, name, amount, operation);
    }
}
