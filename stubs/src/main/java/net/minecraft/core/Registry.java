// Stand-in for Minecraft's net.minecraft.core.Registry: only the type, used to key registries.
package net.minecraft.core;

public interface Registry<T> {
}
