// Stand-in for Forge's net.minecraftforge.event.AttachCapabilitiesEvent: posted as an entity is made, to attach data.
package net.minecraftforge.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.eventbus.api.Event;

public class AttachCapabilitiesEvent<T> extends Event {
    private final T object;
    private final Map<ResourceLocation, ICapabilitySerializable> capabilities = new LinkedHashMap<>();

    public AttachCapabilitiesEvent(T object) {
        this.object = object;
    }

    public T getObject() {
        return object;
    }

    public void addCapability(ResourceLocation key, ICapabilitySerializable provider) {
        // A repeated key silently replaces the earlier provider here, whereas Forge throws
        // IllegalStateException on a duplicate key.
        capabilities.put(key, provider);
    }

    public Map<ResourceLocation, ICapabilitySerializable> getCapabilities() {
        return capabilities;
    }
}
