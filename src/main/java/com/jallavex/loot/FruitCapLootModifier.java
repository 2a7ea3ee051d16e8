/*
 * Global loot modifier that runs each generated Devil Fruit stack through
 * FruitLimits.replaceIfCapped. If that returns null the stack is dropped; if it returns a
 * different fruit, a new stack of that fruit with the same count takes its place; if it returns
 * the same fruit, the stack is kept. Stacks that are not fruit pass through unchanged and in their
 * original order.
 */
package com.jallavex.loot;

import com.jallavex.limits.FruitLimits;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;

import org.jetbrains.annotations.NotNull;

import xyz.pixelatedw.mineminenomi.items.AkumaNoMiItem;

public class FruitCapLootModifier extends LootModifier {

    /**
     * The codec carries only the loot conditions read by codecStart; this modifier has no other
     * settings.
     */
    public static final Codec<FruitCapLootModifier> CODEC = RecordCodecBuilder.create(inst -> codecStart(inst)
            .apply(inst, FruitCapLootModifier::new));

    public FruitCapLootModifier(LootItemCondition[] conditions) {
        super(conditions);
    }

    @Override
    protected @NotNull ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        // A new list is built so that dropped stacks leave no gaps; the input size is used as
        // capacity because the output is never larger.
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>(generatedLoot.size());
        for (ItemStack stack : generatedLoot) {
            if (stack.m_41720_() instanceof AkumaNoMiItem fruit) {
                AkumaNoMiItem replacement = FruitLimits.replaceIfCapped(fruit, context.m_230907_());
                if (replacement == null) continue;
                if (replacement != fruit) {
                    // The new stack keeps the original's count but not its NBT tag.
                    out.add(new ItemStack(replacement, stack.m_41613_()));
                    continue;
                }
            }
            out.add(stack);
        }
        return out;
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
