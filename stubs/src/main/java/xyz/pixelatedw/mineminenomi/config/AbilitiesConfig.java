// Stand-in for Mine Mine no Mi's xyz.pixelatedw.mineminenomi.config.AbilitiesConfig: its own server config file,
// serverconfig/mineminenomi-server.toml.
package xyz.pixelatedw.mineminenomi.config;

import net.minecraftforge.common.ForgeConfigSpec;

import xyz.pixelatedw.mineminenomi.config.options.EnumOption;

public final class AbilitiesConfig {
    public static final ForgeConfigSpec SPEC;
    public static final EnumOption<ServerConfig.OneFruitPerWorldLogic> ONE_FRUIT_PER_WORLD;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        ONE_FRUIT_PER_WORLD = new EnumOption<>(builder.comment("Only one copy of each Devil Fruit can exist in the world at a time.")
                .defineEnum("oneFruitPerWorld", ServerConfig.OneFruitPerWorldLogic.SIMPLE));
        SPEC = builder.build();
    }

    private AbilitiesConfig() {
    }
}
