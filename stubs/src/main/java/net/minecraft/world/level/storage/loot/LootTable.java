// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable: rolls its pools, then Forge's global loot modifiers.
package net.minecraft.world.level.storage.loot;

import java.util.function.Function;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.loot.LootModifierManager;

public class LootTable {
    /** EMPTY */
    public static final LootTable f_79105_ = new LootTable(new ResourceLocation("empty"), random -> new ObjectArrayList<>());

    private final ResourceLocation id;
    private final Function<RandomSource, ObjectArrayList<ItemStack>> pools;

    /** A table whose pools are given as code: one roll makes a list of stacks. */
    public LootTable(ResourceLocation id, Function<RandomSource, ObjectArrayList<ItemStack>> pools) {
        this.id = id;
        this.pools = pools;
    }

    /** getRandomItems */
    public ObjectArrayList<ItemStack> m_287195_(LootParams params) {
        LootContext context = new LootContext(params.m_287258_(), id);
        return LootModifierManager.INSTANCE.apply(pools.apply(context.m_230907_()), context);
    }
}
