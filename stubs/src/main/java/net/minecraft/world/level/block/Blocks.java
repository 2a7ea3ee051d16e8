// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: the blocks in use.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;

public final class Blocks {
    /** AIR */
    public static final Block f_50016_ = new Block(null);
    /** CHEST */
    public static final Block f_50087_ = new Block(ChestBlockEntity::new);
    /** SHULKER_BOX */
    public static final Block f_50456_ = new Block(ShulkerBoxBlockEntity::new);

    private Blocks() {
    }
}
