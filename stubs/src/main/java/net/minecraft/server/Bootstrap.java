// Stand-in for Minecraft's net.minecraft.server.Bootstrap: registers the vanilla items and blocks the game uses here.
package net.minecraft.server;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;

public final class Bootstrap {
    public static final Item AIR = new Item(new Item.Properties());

    static {
        // Only these items, two block items and three attributes get registered, where the game's
        // bootstrap fills every vanilla registry.
        ForgeRegistries.ITEMS.register(new ResourceLocation("air"), AIR);
        for (String name : new String[]{"wooden_sword", "stone_sword", "iron_sword", "golden_sword", "diamond_sword", "netherite_sword"}) {
            ForgeRegistries.ITEMS.register(new ResourceLocation(name), new SwordItem(new Item.Properties()));
        }
        for (String name : new String[]{"stick", "apple", "bread", "diamond"}) {
            ForgeRegistries.ITEMS.register(new ResourceLocation(name), new Item(new Item.Properties()));
        }
        block("chest", Blocks.f_50087_, 64);
        block("shulker_box", Blocks.f_50456_, 1);
        for (String name : new String[]{"generic.max_health", "generic.movement_speed", "generic.attack_damage"}) {
            ForgeRegistries.ATTRIBUTES.register(new ResourceLocation(name), new Attribute(name));
        }
    }

    private Bootstrap() {
    }

    private static void block(String name, Block block, int stackSize) {
        ForgeRegistries.ITEMS.register(new ResourceLocation(name), new BlockItem(block, new Item.Properties().m_41487_(stackSize)));
    }

    /** bootStrap: loading this class registers everything above. */
    public static void m_135870_() {
    }
}
