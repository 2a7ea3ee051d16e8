/*
 * Goes through the saved player files of offline players and brings each one's fruit record in
 * FruitUsersData into line with the fruit capability data stored in that file. scan reads every
 * file, passes it to InfusionCompat for weapon checks, replaces the record's fruits and awakened
 * sets, and saves all the data once at the end. Players who are online are skipped, and so are
 * files with a non-UUID name or files that cannot be read.
 */
package com.jallavex.data;

import com.jallavex.DevilFruitLimits;
import com.jallavex.compat.InfusionCompat;
import com.mojang.authlib.GameProfile;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import xyz.pixelatedw.mineminenomi.init.ModFruits;

/**
 * Reads the playerdata files of offline players and updates FruitUsersData
 * with the Devil Fruits found in them.
 */
public final class PlayerDataScanner {

    private static final String CAPABILITY_KEY = "mineminenomi:devil_fruit";

    private PlayerDataScanner() {
    }

    public static void scan(MinecraftServer server) {
        File[] files = server.m_129843_(LevelResource.f_78176_).toFile()
                .listFiles((dir, name) -> name.endsWith(".dat"));
        // listFiles gives null when the player data directory is missing or cannot be listed.
        if (files == null) {
            return;
        }
        FruitUsersData data = FruitUsersData.get(server);
        int fruitUsers = 0;
        for (File file : files) {
            UUID uuid;
            try {
                // Cuts the four-character ".dat" suffix off, so "abc.dat" gives "abc", which is
                // not a UUID and is skipped.
                uuid = UUID.fromString(file.getName().substring(0, file.getName().length() - 4));
            } catch (IllegalArgumentException e) {
                continue;
            }
            // An online player's file may lag behind the live player, so it is skipped.
            if (server.m_6846_().m_11259_(uuid) != null) {
                continue; // skip players who are online
            }
            CompoundTag nbt = read(file);
            if (nbt == null) {
                continue;
            }
            Set<ResourceLocation> fruits = readFruits(nbt);
            String name = profileName(server, uuid);
            // This runs for every readable offline file, including ones with no fruits, so the
            // weapon check comes before the early skip below.
            InfusionCompat.checkPlayerFile(server, uuid, nbt, name);
            FruitUsersData.UserRecord rec = data.users().get(uuid);
            if (rec == null && fruits.isEmpty()) {
                continue; // no record and no fruits: nothing to store
            }
            if (rec == null) {
                rec = data.getOrCreate(uuid, name);
                rec.lastSeen = file.lastModified(); // new records take the file's modification time
            } else {
                // Max keeps lastSeen from moving back when the file is older than the stored time.
                rec.lastSeen = Math.max(rec.lastSeen, file.lastModified());
            }
            // The sets are replaced as a whole, so a fruit that is gone from the file is removed;
            // a record left with no fruits stays in memory but is not saved.
            rec.fruits.clear();
            rec.fruits.addAll(fruits);
            rec.awakened.clear();
            CompoundTag fruitTag = nbt.m_128469_("ForgeCaps").m_128469_(CAPABILITY_KEY);
            String fruitId = fruitTag.m_128461_("devilFruit");
            // Only the main devilFruit id can be marked awakened, and only when the flag is set
            // and the id parses.
            if (fruitTag.m_128471_("hasAwakenedFruit") && ResourceLocation.m_135820_(fruitId) != null) {
                rec.awakened.add(new ResourceLocation(fruitId));
            }
            if (!fruits.isEmpty()) {
                fruitUsers++;
            }
        }
        // One save after the loop writes every change together.
        FruitUsersData.saveNow(server);
        DevilFruitLimits.LOGGER.info("Scanned {} player files: {} offline Devil Fruit users.",
                files.length, fruitUsers);
    }

    private static String profileName(MinecraftServer server, UUID uuid) {
        // Falls back to the UUID string when the server has no profile cache or the cache has no
        // entry.
        return server.m_129927_() == null ? uuid.toString()
                : server.m_129927_().m_11002_(uuid).map(GameProfile::getName).orElse(uuid.toString());
    }

    private static CompoundTag read(File file) {
        try {
            return NbtIo.m_128937_(file);
        } catch (Exception e) {
            DevilFruitLimits.LOGGER.warn("Couldn't read player file {}: {}", file.getName(), e.toString());
            return null;
        }
    }

    /**
     * Gives at most two fruits, the parsed main fruit plus the Yami fruit when hasYamiPower is
     * set, and an empty set when the capability tag is absent.
     */
    private static Set<ResourceLocation> readFruits(CompoundTag nbt) {
        CompoundTag tag = nbt.m_128469_("ForgeCaps").m_128469_(CAPABILITY_KEY);
        Set<ResourceLocation> fruits = new HashSet<>();
        String fruitId = tag.m_128461_("devilFruit");
        if (!fruitId.isEmpty() && ResourceLocation.m_135820_(fruitId) != null) {
            fruits.add(new ResourceLocation(fruitId));
        }
        if (tag.m_128471_("hasYamiPower")) {
            fruits.add(ModFruits.YAMI_YAMI_NO_MI.get().getRegistryKey());
        }
        return fruits;
    }
}
