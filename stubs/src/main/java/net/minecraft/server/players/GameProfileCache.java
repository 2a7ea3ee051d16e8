// Stand-in for Minecraft's net.minecraft.server.players.GameProfileCache: names of players seen, kept in usercache.json.
package net.minecraft.server.players;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

/**
 * Keeps profiles by UUID and rewrites the whole file as a JSON array of name and uuid on every
 * add; unlike Minecraft's cache, entries carry no expiry date.
 */
public class GameProfileCache {
    private final File file;
    private final Map<UUID, GameProfile> profiles = new LinkedHashMap<>();

    public GameProfileCache(File file) {
        this.file = file;
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath())) {
                for (JsonElement entry : JsonParser.parseReader(reader).getAsJsonArray()) {
                    JsonObject object = entry.getAsJsonObject();
                    UUID id = UUID.fromString(object.get("uuid").getAsString());
                    profiles.put(id, new GameProfile(id, object.get("name").getAsString()));
                }
            } catch (IOException | RuntimeException e) {
                org.apache.logging.log4j.LogManager.getLogger().warn("Couldn't read {}: {}", file, e.toString());
            }
        }
    }

    /** get(UUID) */
    public Optional<GameProfile> m_11002_(UUID id) {
        return Optional.ofNullable(profiles.get(id));
    }

    public void add(GameProfile profile) {
        profiles.put(profile.getId(), profile);
        JsonArray array = new JsonArray();
        profiles.values().forEach(p -> {
            JsonObject object = new JsonObject();
            object.addProperty("name", p.getName());
            object.addProperty("uuid", p.getId().toString());
            array.add(object);
        });
        try (Writer writer = Files.newBufferedWriter(file.toPath())) {
            writer.write(array.toString());
        } catch (IOException e) {
            org.apache.logging.log4j.LogManager.getLogger().warn("Couldn't write {}: {}", file, e.toString());
        }
    }
}
