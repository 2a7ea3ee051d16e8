// Stand-in for Forge's net.minecraftforge.common.loot.LootModifierManager: reads the global loot modifiers from the
// data packs (data/forge/loot_modifiers/global_loot_modifiers.json) and decodes each with its registered codec.
package net.minecraftforge.common.loot;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;

public class LootModifierManager {
    public static final LootModifierManager INSTANCE = new LootModifierManager();

    private Map<ResourceLocation, IGlobalLootModifier> modifiers = Collections.emptyMap();

    /** Reads every data pack's list, in class path order, as a data pack reload does. */
    public void reload(ClassLoader loader) throws IOException {
        List<ResourceLocation> entries = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("data/forge/loot_modifiers/global_loot_modifiers.json"))) {
            JsonObject list = read(url.openStream()).getAsJsonObject();
            if (list.has("replace") && list.get("replace").getAsBoolean()) {
                entries.clear();
            }
            list.getAsJsonArray("entries").forEach(entry -> {
                ResourceLocation id = new ResourceLocation(entry.getAsString());
                if (!entries.contains(id)) {
                    entries.add(id);
                }
            });
        }
        Map<ResourceLocation, IGlobalLootModifier> loaded = new LinkedHashMap<>();
        for (ResourceLocation id : entries) {
            String path = "data/" + id.m_135827_() + "/loot_modifiers/" + id.m_135815_() + ".json";
            InputStream in = loader.getResourceAsStream(path);
            if (in == null) {
                LogManager.getLogger().error("Couldn't find loot modifier {} at {}", id, path);
                continue;
            }
            JsonObject json = read(in).getAsJsonObject();
            ResourceLocation type = new ResourceLocation(json.get("type").getAsString());
            Codec<? extends IGlobalLootModifier> codec = ForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS.getValue(type);
            if (codec == null) {
                LogManager.getLogger().error("Unknown loot modifier type {} in {}", type, id);
                continue;
            }
            // This stub catches a thrown IllegalArgumentException, whereas a real Codec returns
            // its decode error in a DataResult.
            try {
                loaded.put(id, codec.decode(json));
            } catch (IllegalArgumentException e) {
                LogManager.getLogger().error("Couldn't decode loot modifier {}: {}", id, e.getMessage());
            }
        }
        modifiers = loaded;
        LogManager.getLogger().info("Loaded {} global loot modifiers", loaded.size());
    }

    private static JsonElement read(InputStream in) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    public ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> loot, LootContext context) {
        for (IGlobalLootModifier modifier : modifiers.values()) {
            loot = modifier.apply(loot, context);
        }
        return loot;
    }
}
