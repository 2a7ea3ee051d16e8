// Stand-in for Infusion no Mi's net.blitz.infusion.infusion.InfusedFruitsData: which fruit is sealed into which weapon
// copy (id) and whose it is, saved with the world as data/infusion_fruits.dat.
package net.blitz.infusion.infusion;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.server.ServerLifecycleHooks;

public class InfusedFruitsData extends SavedData {
    public static final String NAME = "infusion_fruits";

    private final Map<ResourceLocation, Entry> fruits = new LinkedHashMap<>();

    public record Entry(UUID id, UUID owner) {
    }

    /** The running server's data, or null with no server. */
    @Nullable
    public static InfusedFruitsData get() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return null;
        }
        return server.m_129783_().m_8895_().m_164861_(InfusedFruitsData::load, InfusedFruitsData::new, NAME);
    }

    @Nullable
    public Entry get(ResourceLocation fruit) {
        return fruits.get(fruit);
    }

    public void register(ResourceLocation fruit, UUID id, UUID owner) {
        fruits.put(fruit, new Entry(id, owner));
        m_77762_();
    }

    public void release(ResourceLocation fruit) {
        if (fruits.remove(fruit) != null) {
            m_77762_();
        }
    }

    private static InfusedFruitsData load(CompoundTag tag) {
        InfusedFruitsData data = new InfusedFruitsData();
        ListTag list = tag.m_128437_("fruits", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            String fruit = entry.m_128461_("fruit");
            if (!fruit.isEmpty() && entry.m_128403_("id") && entry.m_128403_("owner")) {
                data.fruits.put(ResourceLocation.m_135820_(fruit),
                        new Entry(entry.m_128342_("id"), entry.m_128342_("owner")));
            }
        }
        return data;
    }

    /** save */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        fruits.forEach((fruit, entry) -> {
            CompoundTag saved = new CompoundTag();
            saved.m_128359_("fruit", fruit.toString());
            saved.m_128362_("id", entry.id());
            saved.m_128362_("owner", entry.owner());
            list.add(saved);
        });
        tag.m_128365_("fruits", list);
        return tag;
    }
}
