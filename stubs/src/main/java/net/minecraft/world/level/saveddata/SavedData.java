// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedData: world data written to data/<name>.dat when dirty.
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public abstract class SavedData {
    private boolean dirty;

    /** save */
    public abstract CompoundTag m_7176_(CompoundTag tag);

    /** setDirty */
    public void m_77762_() {
        dirty = true;
    }

    /** save(File): {"data": ..., "DataVersion": 3465}, then clean. */
    public void m_77757_(File file) {
        if (!dirty) {
            return;
        }
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", m_7176_(new CompoundTag()));
        // Minecraft writes the running game's data version here. This stub always writes the fixed
        // value 3465.
        root.m_128405_("DataVersion", 3465);
        try {
            NbtIo.m_128944_(root, file);
        } catch (IOException e) {
            org.apache.logging.log4j.LogManager.getLogger().error("Could not save data {}", this, e);
        }
        dirty = false;
    }
}
