// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: the server's world, its saved data and entity ticking.
package net.minecraft.server.level;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, File worldFolder) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(new File(worldFolder, "data"));
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    /** getDataStorage */
    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    /** getEntity(UUID): a living entity of this level, players included. */
    @Nullable
    public Entity m_8791_(UUID uuid) {
        Entity entity = entities.get(uuid);
        return entity != null && entity.m_6084_() ? entity : null;
    }

    /** One game tick: every entity ticks, and players take up items they stand on. */
    public void tick() {
        gameTime++;
        for (Entity entity : new ArrayList<>(entities.values())) {
            if (!entity.m_6084_()) {
                entities.remove(entity.m_20148_(), entity);
                continue;
            }
            entity.m_8119_();
            if (entity instanceof ItemEntity item && item.canBePickedUp()) {
                for (ServerPlayer player : new ArrayList<>(server.m_6846_().m_11314_())) {
                    // Reach here is the player's box grown by 1 on every axis and must contain the
                    // item's position, whereas the game grows it by 0.5 vertically and picks up
                    // any item whose box overlaps.
                    if (player.m_9236_() == this && !player.m_5833_() && item.canBePickedUp()
                            && player.m_20191_().m_82400_(1.0).m_82393_(item.m_20185_(), item.m_20186_(), item.m_20189_())) {
                        pickUp(player, item);
                    }
                }
            }
        }
    }

    private static void pickUp(ServerPlayer player, ItemEntity item) {
        if (MinecraftForge.EVENT_BUS.post(new EntityItemPickupEvent(player, item))) {
            return;
        }
        player.m_150109_().m_36054_(item.m_32055_());
        if (item.m_32055_().m_41619_()) {
            item.m_146870_();
        }
    }
}
