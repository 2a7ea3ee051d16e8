// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootDataManager: the loot tables by id.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class LootDataManager {
    private final Map<ResourceLocation, LootTable> tables = new HashMap<>();

    public void register(LootTable table, ResourceLocation id) {
        tables.put(id, table);
    }

    /** getLootTable: EMPTY when unknown. */
    public LootTable m_278676_(ResourceLocation id) {
        return tables.getOrDefault(id, LootTable.f_79105_);
    }
}
