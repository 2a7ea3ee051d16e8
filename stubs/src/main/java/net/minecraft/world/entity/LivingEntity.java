// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: attributes and held items.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public abstract class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();

    protected LivingEntity(Level level) {
        super(level);
    }

    /** getAttribute: null for an attribute that isn't registered. */
    @Nullable
    public AttributeInstance m_21051_(Attribute attribute) {
        // Any registered attribute gets an instance here, unlike Minecraft, which returns null
        // when the entity type lacks that attribute.
        if (ForgeRegistries.ATTRIBUTES.getKey(attribute) == null) {
            return null;
        }
        return attributes.computeIfAbsent(attribute, a -> new AttributeInstance());
    }

    /** getItemInHand */
    public abstract ItemStack m_21120_(InteractionHand hand);
}
