// Stand-in for Minecraft's net.minecraft.world.item.Item.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

public class Item implements ItemLike {
    private final int maxStackSize;

    public Item(Item.Properties properties) {
        this.maxStackSize = properties.maxStackSize;
    }

    @Override
    public Item m_5456_() {
        return this;
    }

    /** getMaxStackSize */
    public int m_41459_() {
        return maxStackSize;
    }

    /** getName: the English name, made from the item's id ("iron_sword" becomes "Iron Sword"). */
    public Component m_7626_(ItemStack stack) {
        // Minecraft's getName returns a translatable component keyed by the item's description id.
        // This stub returns a literal English name built from the registry path instead. An
        // unregistered item gets the name "Air".
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        StringBuilder name = new StringBuilder();
        for (String word : (id == null ? "air" : id.m_135815_()).split("_")) {
            if (!word.isEmpty()) {
                name.append(name.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return Component.m_237113_(name.toString());
    }

    /** use: plain items do nothing when right-clicked. */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.pass(player.m_21120_(hand));
    }

    /** finishUsingItem */
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        return stack;
    }

    @Override
    public String toString() {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        return id == null ? "unregistered item" : id.m_135815_();
    }

    public static class Properties {
        int maxStackSize = 64;

        /** stacksTo */
        public Item.Properties m_41487_(int size) {
            maxStackSize = size;
            return this;
        }
    }
}
