// Stand-in for Forge's net.minecraftforge.fml.ModLoadingContext: the mod being constructed.
package net.minecraftforge.fml;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    /**
     * One instance for all threads, where Forge keeps a context per thread.
     */
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private String modId;
    private IEventBus modBus;

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /** Marks the mod whose constructor runs next. */
    public void setActive(String activeModId, IEventBus activeModBus) {
        modId = activeModId;
        modBus = activeModBus;
    }

    public IEventBus modBus() {
        return modBus;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        ConfigTracker.INSTANCE.trackConfig(new ModConfig(type, spec, modId, modBus));
    }
}
