// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage: named SavedData under <world>/data.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final File dataFolder;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    /** computeIfAbsent: cached, else read from data/<name>.dat, else created. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            File file = new File(dataFolder, name + ".dat");
            if (file.exists()) {
                try {
                    // Minecraft passes the tag it reads through its data fixer, upgrading it from
                    // the stored DataVersion. This stub hands the "data" tag to load exactly as it
                    // was read.
                    data = load.apply(NbtIo.m_128937_(file).m_128469_("data"));
                } catch (IOException e) {
                    org.apache.logging.log4j.LogManager.getLogger().error("Error loading saved data: {}", name, e);
                }
            }
            if (data == null) {
                data = create.get();
            }
            cache.put(name, data);
        }
        return (T) data;
    }

    /** save: writes every dirty entry. */
    public void m_78151_() {
        dataFolder.mkdirs();
        cache.forEach((name, data) -> data.m_77757_(new File(dataFolder, name + ".dat")));
    }
}
