// Stand-in for Forge's net.minecraftforge.registries.RegistryObject: a registered entry looked up by id.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private final Supplier<? extends T> supplier;
    private T value;

    public RegistryObject(ResourceLocation id, Supplier<? extends T> supplier) {
        this.id = id;
        this.supplier = supplier;
    }

    @Override
    public T get() {
        // The supplier is run here on first use, while Forge reads the registry and throws if the
        // entry is absent.
        if (value == null) {
            value = supplier.get();
        }
        return value;
    }

    public ResourceLocation getId() {
        return id;
    }
}
