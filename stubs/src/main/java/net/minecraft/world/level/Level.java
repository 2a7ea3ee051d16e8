// Stand-in for Minecraft's net.minecraft.world.level.Level: blocks, block entities and entities of one dimension.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

public abstract class Level {
    /** Chunks this close to spawn stay loaded, as the spawn chunks do. */
    private static final int SPAWN_CHUNK_RADIUS = 10;

    /** isClientSide */
    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    private final RandomSource random = RandomSource.m_216327_();
    private final Map<BlockPos, Block> blocks = new HashMap<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    protected final Map<UUID, Entity> entities = new LinkedHashMap<>();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    /** isClientSide */
    public boolean m_5776_() {
        return f_46443_;
    }

    /** getRandom */
    public RandomSource m_213780_() {
        return random;
    }

    /** dimension */
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    /** getGameTime */
    public long m_46467_() {
        return gameTime;
    }

    /** getServer */
    @Nullable
    public abstract MinecraftServer m_7654_();

    /** getSharedSpawnPos */
    public BlockPos m_220360_() {
        return new BlockPos(0, 64, 0);
    }

    /** hasChunk: loaded chunks are the spawn chunks and any chunk in use. */
    public boolean m_7232_(int chunkX, int chunkZ) {
        BlockPos spawn = m_220360_();
        return chunks.containsKey(chunkKey(chunkX, chunkZ))
                || Math.abs(chunkX - (spawn.m_123341_() >> 4)) <= SPAWN_CHUNK_RADIUS
                && Math.abs(chunkZ - (spawn.m_123343_() >> 4)) <= SPAWN_CHUNK_RADIUS;
    }

    /** isLoaded */
    public boolean m_46805_(BlockPos pos) {
        return m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /** getChunk: loads the chunk if needed. */
    public LevelChunk m_6325_(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(chunkKey(chunkX, chunkZ), k -> new LevelChunk());
    }

    /** getChunk(BlockPos) */
    public LevelChunk m_46865_(BlockPos pos) {
        return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    private static long chunkKey(int chunkX, int chunkZ) {
        return (long) chunkX << 32 | chunkZ & 0xFFFFFFFFL;
    }

    /** setBlockAndUpdate: places the block and its block entity, if it has one. */
    public boolean m_46597_(BlockPos pos, BlockState state) {
        m_7471_(pos, false);
        blocks.put(pos, state.m_60734_());
        BlockEntity blockEntity = state.m_60734_().newBlockEntity(pos, state);
        if (blockEntity != null) {
            m_46865_(pos).m_62954_().put(pos, blockEntity);
        }
        return true;
    }

    /** removeBlock */
    public boolean m_7471_(BlockPos pos, boolean isMoving) {
        m_46865_(pos).m_62954_().remove(pos);
        return blocks.remove(pos) != null;
    }

    /** getBlockEntity */
    @Nullable
    public BlockEntity m_7702_(BlockPos pos) {
        return m_46805_(pos) ? m_46865_(pos).m_62954_().get(pos) : null;
    }

    /** addFreshEntity: posts EntityJoinLevelEvent, and adds the entity unless that is cancelled. */
    public boolean m_7967_(Entity entity) {
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) {
            return false;
        }
        entity.setLevel(this);
        entities.put(entity.m_20148_(), entity);
        return true;
    }

    /** getEntitiesOfClass: living entities of that class whose position lies in the box. */
    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (type.isInstance(entity) && entity.m_6084_() && box.m_82393_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_())) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }
}
