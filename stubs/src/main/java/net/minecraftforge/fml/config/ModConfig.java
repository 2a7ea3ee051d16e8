// Stand-in for Forge's net.minecraftforge.fml.config.ModConfig: one mod's config file of one type.
package net.minecraftforge.fml.config;

import java.util.Locale;
import java.util.Objects;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.IEventBus;

public class ModConfig {
    private final Type type;
    private final ForgeConfigSpec spec;
    private final String modId;
    private final IEventBus modBus;

    public ModConfig(Type type, ForgeConfigSpec spec, String modId, IEventBus modBus) {
        this.type = Objects.requireNonNull(type, "type");
        this.spec = Objects.requireNonNull(spec, "spec");
        this.modId = Objects.requireNonNull(modId, "modId");
        this.modBus = modBus;
    }

    public Type getType() {
        return type;
    }

    public ForgeConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return modId;
    }

    /** e.g. "jallavex-server.toml". */
    public String getFileName() {
        return modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
    }

    /** The bus Loading and Reloading are posted on; may be null, then nothing is posted. */
    IEventBus modBus() {
        return modBus;
    }

    public enum Type {
        COMMON,
        CLIENT,
        SERVER
    }
}
