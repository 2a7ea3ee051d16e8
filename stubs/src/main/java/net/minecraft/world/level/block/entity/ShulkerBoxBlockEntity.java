// Stand-in for Minecraft's net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity: a 27-slot container.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Minecraft's shulker box, this stores no dye color.
 */
public class ShulkerBoxBlockEntity extends ContainerBlockEntity {
    public ShulkerBoxBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }
}
