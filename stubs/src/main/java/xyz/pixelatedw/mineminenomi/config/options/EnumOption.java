// Stand-in for Mine Mine no Mi's xyz.pixelatedw.mineminenomi.config.options.EnumOption: a config entry over a Forge enum value.
package xyz.pixelatedw.mineminenomi.config.options;

import net.minecraftforge.common.ForgeConfigSpec;

public class EnumOption<T extends Enum<T>> {
    private final ForgeConfigSpec.EnumValue<T> value;

    public EnumOption(ForgeConfigSpec.EnumValue<T> value) {
        this.value = value;
    }

    public T get() {
        return value.get();
    }

    public ForgeConfigSpec.EnumValue<T> getValue() {
        return value;
    }
}
