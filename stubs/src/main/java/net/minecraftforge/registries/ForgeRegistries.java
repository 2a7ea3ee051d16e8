// Stand-in for Forge's net.minecraftforge.registries.ForgeRegistries: the registries the mod reads.
package net.minecraftforge.registries;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.loot.IGlobalLootModifier;

public final class ForgeRegistries {
    public static final IForgeRegistry<Item> ITEMS = new IForgeRegistry<>();
    public static final IForgeRegistry<Attribute> ATTRIBUTES = new IForgeRegistry<>();
    public static final IForgeRegistry<Codec<? extends IGlobalLootModifier>> GLOBAL_LOOT_MODIFIER_SERIALIZERS = new IForgeRegistry<>();

    private ForgeRegistries() {
    }

    public static final class Keys {
        public static final ResourceKey<Registry<Item>> ITEMS = ResourceKey.m_135788_(new ResourceLocation("item"));
        public static final ResourceKey<Registry<Codec<? extends IGlobalLootModifier>>> GLOBAL_LOOT_MODIFIER_SERIALIZERS =
                ResourceKey.m_135788_(new ResourceLocation("forge", "global_loot_modifier_serializers"));

        private Keys() {
        }
    }

    /** The registry behind a key, for DeferredRegister. */
    @SuppressWarnings("unchecked")
    static <T> IForgeRegistry<T> byKey(ResourceKey<? extends Registry<T>> key) {
        // Only the item and loot modifier serializer keys resolve here, and any other key throws,
        // while Forge resolves every registry.
        if (key.equals(Keys.ITEMS)) {
            return (IForgeRegistry<T>) ITEMS;
        }
        if (key.equals(Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS)) {
            return (IForgeRegistry<T>) GLOBAL_LOOT_MODIFIER_SERIALIZERS;
        }
        throw new IllegalArgumentException("No registry " + key);
    }
}
