// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeModifier.
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;

public class AttributeModifier {
    private final UUID id;
    private final String name;
    private final double amount;

    /**
     * The operation is ignored and not kept, unlike Minecraft's modifier.
     */
    public AttributeModifier(UUID id, String name, double amount, AttributeModifier.Operation operation) {
        this.id = id;
        this.name = name;
        this.amount = amount;
    }

    /** getId */
    public UUID m_22209_() {
        return id;
    }

    @Override
    public String toString() {
        return "AttributeModifier{" + name + " " + amount + "}";
    }

    public enum Operation { ADDITION, MULTIPLY_BASE, MULTIPLY_TOTAL }
}
