// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeInstance: an entity's modifiers of one attribute.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Unlike Minecraft's, stores modifiers only: no attribute, base value or computed value.
 */
public class AttributeInstance {
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();

    /** getModifiers */
    public Set<AttributeModifier> m_22122_() {
        return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(modifiers.values()));
    }

    /** addTransientModifier */
    public void m_22118_(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.m_22209_(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
    }

    /** removeModifier */
    public void m_22130_(AttributeModifier modifier) {
        modifiers.remove(modifier.m_22209_());
    }
}
