// Stand-in for Forge's net.minecraftforge.registries.DeferredRegister: entries registered when the mod bus is handed over.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registry;
    private final String modId;
    private final Map<ResourceLocation, RegistryObject<? extends T>> entries = new LinkedHashMap<>();

    private DeferredRegister(ResourceKey<? extends Registry<T>> registry, String modId) {
        this.registry = registry;
        this.modId = modId;
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> registry, String modId) {
        return new DeferredRegister<>(registry, modId);
    }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        ResourceLocation id = new ResourceLocation(modId, name);
        RegistryObject<I> object = new RegistryObject<>(id, supplier);
        entries.put(id, object);
        return object;
    }

    /** Registers every entry now, as Forge does when the registry event reaches the mod bus. */
    public void register(IEventBus bus) {
        // The bus is ignored and every entry registers at once, while Forge waits for the registry
        // event on that bus.
        IForgeRegistry<T> target = ForgeRegistries.byKey(registry);
        entries.forEach((id, object) -> target.register(id, object.get()));
    }
}
