// Stand-in for Minecraft's net.minecraft.world.item.SwordItem: a weapon that doesn't stack.
package net.minecraft.world.item;

public class SwordItem extends Item {
    public SwordItem(Item.Properties properties) {
        super(properties.m_41487_(1));
    }
}
