// Stand-in for Mine Mine no Mi's xyz.pixelatedw.mineminenomi.data.world.OneFruitWorldData: One Fruit per World's record of
// each fruit's holder, saved with the world as data/mineminenomi-ofpw.dat.
package xyz.pixelatedw.mineminenomi.data.world;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;

import xyz.pixelatedw.mineminenomi.api.OneFruitEntry;

public class OneFruitWorldData extends SavedData {
    private static final String NAME = "mineminenomi-ofpw";
    private final Map<ResourceLocation, OneFruitEntry> entries = new LinkedHashMap<>();

    /** The running world's data, or null with no server. */
    @Nullable
    public static OneFruitWorldData get() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.m_129783_().m_8895_().m_164861_(OneFruitWorldData::load, OneFruitWorldData::new, NAME);
    }

    public Collection<OneFruitEntry> getOneFruitEntries() {
        return entries.values();
    }

    /** A fruit is available while nobody holds it. */
    public boolean isFruitAvailable(ResourceLocation fruit) {
        OneFruitEntry entry = entries.get(fruit);
        return entry == null || entry.getStatus() != OneFruitEntry.Status.IN_USE;
    }

    public void addOneFruit(ResourceLocation fruit, UUID owner, String reason) {
        entries.computeIfAbsent(fruit, key -> new OneFruitEntry(key, owner, OneFruitEntry.Status.IN_USE, new Date()))
                .update(owner, OneFruitEntry.Status.IN_USE);
        LogManager.getLogger().info("{} is now held by {}: {}", fruit, owner, reason);
        m_77762_();
    }

    public void lostOneFruit(ResourceLocation fruit, Player player, String reason) {
        OneFruitEntry entry = entries.get(fruit);
        if (entry != null) {
            entry.update(null, OneFruitEntry.Status.LOST);
            LogManager.getLogger().info("{} was lost by {}: {}", fruit, player.m_36316_().getName(), reason);
            m_77762_();
        }
    }

    private static OneFruitWorldData load(CompoundTag tag) {
        OneFruitWorldData data = new OneFruitWorldData();
        for (String key : tag.m_128431_()) {
            CompoundTag entry = tag.m_128469_(key);
            ResourceLocation fruit = new ResourceLocation(key);
            data.entries.put(fruit, new OneFruitEntry(fruit, entry.m_128403_("owner") ? entry.m_128342_("owner") : null,
                    OneFruitEntry.Status.valueOf(entry.m_128461_("status")), new Date(entry.m_128454_("lastUpdate"))));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        entries.forEach((fruit, entry) -> {
            CompoundTag saved = new CompoundTag();
            entry.getOwner().ifPresent(owner -> saved.m_128362_("owner", owner));
            saved.m_128359_("status", entry.getStatus().name());
            saved.m_128356_("lastUpdate", entry.getLastUpdate().getTime());
            tag.m_128365_(fruit.toString(), saved);
        });
        return tag;
    }
}
