// Stand-in for Forge's net.minecraftforge.fml.ModList: the mods loaded in this game.
package net.minecraftforge.fml;

import java.util.Set;

public class ModList {
    private static ModList instance = new ModList(Set.of());
    private final Set<String> loaded;

    public ModList(Set<String> loaded) {
        this.loaded = loaded;
    }

    public static ModList get() {
        return instance;
    }

    /**
     * Forge's ModList has no public setter or constructor like these.
     */
    public static void set(ModList list) {
        instance = list;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }
}
