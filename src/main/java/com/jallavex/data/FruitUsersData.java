/*
 * Keeps a server-wide record of which players hold which Devil Fruits and which infused weapons
 * exist, and writes it into the overworld's data storage under one name. Callers get the single
 * instance through get, change the maps returned by the accessors directly, and use saveNow to
 * force a write. Both the load and save paths use one NBT key per map, keyed by UUID string. The
 * two flags record one-off jobs so that they run only once per world.
 */
package com.jallavex.data;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved data of Devil Fruit users and tracked infused weapons, stored in the
 * overworld's data storage.
 */
public class FruitUsersData extends SavedData {

    private static final String NAME = "jallavex_users";

    /**
     * One player's entry: the display name, the last time they were seen in epoch milliseconds,
     * the fruits they hold and which of those are awakened.
     */
    public static class UserRecord {
        public String name;
        public long lastSeen;
        public final Set<ResourceLocation> fruits = new HashSet<>();
        // fruits of this user that are awakened
        public final Set<ResourceLocation> awakened = new HashSet<>();

        /**
         * A new record starts as seen now; the loader and scanner overwrite lastSeen afterwards.
         */
        public UserRecord(String name) {
            this.name = name;
            this.lastSeen = System.currentTimeMillis();
        }
    }

    /**
     * Where an infused weapon was last found and who it is tied to; dimension and pos are null
     * when unknown, and exactPos tells whether pos is an exact spot.
     */
    public static class WeaponRecord {
        public enum Place { UNKNOWN, PLAYER, ENDER_CHEST, CONTAINER, GROUND }

        public ResourceLocation fruit;
        public String holder;
        public long lastSeen;
        public Place place = Place.UNKNOWN;
        public UUID owner;
        public ResourceLocation dimension;
        public BlockPos pos;
        public boolean exactPos;
        public long lastUsed;
        public UUID belongsTo;
        /**
         * It is not written by save, so after a reload it is back to 0.
         */
        public long missingSince;   // not persisted

        public WeaponRecord(ResourceLocation fruit, String holder) {
            this.fruit = fruit;
            this.holder = holder;
            this.lastSeen = System.currentTimeMillis();
            // A new weapon counts as used at the moment it is created, so its idle time starts
            // from zero.
            this.lastUsed = this.lastSeen;
        }
    }

    /**
     * Each accessor returns the live map; changing it does not by itself flag the data for saving,
     * so the change is written only after the data is next flagged or saveNow runs.
     */
    private final Map<UUID, UserRecord> users = new HashMap<>();
    private final Map<UUID, WeaponRecord> weapons = new HashMap<>();
    // weapon uuid -> expiry time
    private final Map<UUID, Long> expiredWeapons = new HashMap<>();
    // player uuid -> weapon uuid
    private final Map<UUID, UUID> weaponOwners = new HashMap<>();
    // weapon uuid -> revoke time
    private final Map<UUID, Long> revokedWeapons = new HashMap<>();
    private boolean imported;     // set once the import has run
    private boolean ownersMigrated; // set once the owner migration has run

    /**
     * Returns the overworld's instance, loading it from disk the first time or creating an empty
     * one when nothing is stored yet.
     */
    public static FruitUsersData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                FruitUsersData::load, FruitUsersData::new, NAME);
    }

    /**
     * Flags the data and then flushes the overworld's data storage at once, so the changes are
     * written without waiting for the next world save.
     */
    public static void saveNow(MinecraftServer server) {
        get(server).m_77762_();
        server.m_129783_().m_8895_().m_78151_();
    }

    // === accessors ===

    public Map<UUID, UserRecord> users() {
        return users;
    }

    public Map<UUID, WeaponRecord> weapons() {
        return weapons;
    }

    public Map<UUID, Long> expiredWeapons() {
        return expiredWeapons;
    }

    public Map<UUID, UUID> weaponOwners() {
        return weaponOwners;
    }

    public Map<UUID, Long> revokedWeapons() {
        return revokedWeapons;
    }

    public boolean ownersMigrated() {
        return ownersMigrated;
    }

    public void markOwnersMigrated() {
        ownersMigrated = true;
        m_77762_();
    }

    /**
     * The name is used only when the entry is created; an existing record keeps its old name.
     */
    public UserRecord getOrCreate(UUID uuid, String name) {
        return users.computeIfAbsent(uuid, k -> new UserRecord(name));
    }

    public boolean isImported() {
        return imported;
    }

    public void markImported() {
        imported = true;
        m_77762_();
    }

    // === persistence ===

    private static FruitUsersData load(CompoundTag tag) {
        FruitUsersData data = new FruitUsersData();
        data.imported = tag.m_128471_("Imported");
        data.ownersMigrated = tag.m_128471_("OwnersMigrated");
        CompoundTag usersTag = tag.m_128469_("Users");
        for (String key : usersTag.m_128431_()) {
            CompoundTag e = usersTag.m_128469_(key);
            UserRecord rec = new UserRecord(e.m_128461_("Name"));
            rec.lastSeen = e.m_128454_("LastSeen");
            ListTag fruits = e.m_128437_("Fruits", 8);
            for (int i = 0; i < fruits.size(); i++) {
                // Fruit ids that do not parse are dropped without any message, and so are awakened
                // ids.
                ResourceLocation rl = ResourceLocation.m_135820_(fruits.m_128778_(i));
                if (rl != null) {
                    rec.fruits.add(rl);
                }
            }
            ListTag awakened = e.m_128437_("Awakened", 8);
            for (int i = 0; i < awakened.size(); i++) {
                ResourceLocation rl = ResourceLocation.m_135820_(awakened.m_128778_(i));
                if (rl != null) {
                    rec.awakened.add(rl);
                }
            }
            data.users.put(UUID.fromString(key), rec);
        }
        CompoundTag weaponsTag = tag.m_128469_("InfusedWeapons");
        for (String key : weaponsTag.m_128431_()) {
            CompoundTag e = weaponsTag.m_128469_(key);
            ResourceLocation fruit = ResourceLocation.m_135820_(e.m_128461_("Fruit"));
            // A weapon whose fruit id does not parse is left out entirely, so it is gone from the
            // map after the next save.
            if (fruit == null) {
                continue;
            }
            WeaponRecord rec = new WeaponRecord(fruit, e.m_128461_("Holder"));
            rec.lastSeen = e.m_128454_("LastSeen");
            rec.place = e.m_128441_("Place")
                    ? WeaponRecord.Place.valueOf(e.m_128461_("Place"))
                    : WeaponRecord.Place.UNKNOWN;
            rec.owner = e.m_128403_("Owner") ? e.m_128342_("Owner") : null;
            rec.dimension = e.m_128441_("Dimension")
                    ? ResourceLocation.m_135820_(e.m_128461_("Dimension"))
                    : null;
            // The position is stored as one packed long and unpacked here.
            rec.pos = e.m_128441_("Pos") ? BlockPos.m_122022_(e.m_128454_("Pos")) : null;
            rec.exactPos = e.m_128471_("ExactPos");
            // Entries saved without LastUsed fall back to their lastSeen time, in the same way the
            // constructor does.
            rec.lastUsed = e.m_128441_("LastUsed") ? e.m_128454_("LastUsed") : rec.lastSeen;
            rec.belongsTo = e.m_128403_("BelongsTo") ? e.m_128342_("BelongsTo") : null;
            data.weapons.put(UUID.fromString(key), rec);
        }
        CompoundTag expired = tag.m_128469_("ExpiredWeapons");
        for (String key : expired.m_128431_()) {
            data.expiredWeapons.put(UUID.fromString(key), expired.m_128454_(key));
        }
        CompoundTag owners = tag.m_128469_("WeaponOwners");
        for (String key : owners.m_128431_()) {
            // Only values stored as UUIDs are kept; any other entry under this key is skipped.
            if (owners.m_128403_(key)) {
                data.weaponOwners.put(UUID.fromString(key), owners.m_128342_(key));
            }
        }
        CompoundTag revoked = tag.m_128469_("RevokedWeapons");
        for (String key : revoked.m_128431_()) {
            data.revokedWeapons.put(UUID.fromString(key), revoked.m_128454_(key));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128379_("Imported", imported);
        tag.m_128379_("OwnersMigrated", ownersMigrated);
        CompoundTag usersTag = new CompoundTag();
        users.forEach((uuid, rec) -> {
            // So a record that has only awakened entries, or that the scanner emptied, is not
            // written and is missing after the next load; for example a player whose fruits set
            // became empty loses their name and lastSeen too.
            if (rec.fruits.isEmpty()) {
                return; // users without fruits aren't stored
            }
            CompoundTag e = new CompoundTag();
            e.m_128359_("Name", rec.name);
            e.m_128356_("LastSeen", rec.lastSeen);
            ListTag fruits = new ListTag();
            rec.fruits.forEach(rl -> fruits.add(StringTag.m_129297_(rl.toString())));
            e.m_128365_("Fruits", fruits);
            ListTag awakened = new ListTag();
            rec.awakened.forEach(rl -> awakened.add(StringTag.m_129297_(rl.toString())));
            e.m_128365_("Awakened", awakened);
            usersTag.m_128365_(uuid.toString(), e);
        });
        tag.m_128365_("Users", usersTag);
        CompoundTag weaponsTag = new CompoundTag();
        weapons.forEach((uuid, rec) -> {
            CompoundTag e = new CompoundTag();
            e.m_128359_("Fruit", rec.fruit.toString());
            e.m_128359_("Holder", rec.holder);
            e.m_128356_("LastSeen", rec.lastSeen);
            // The enum name is written so that load can turn it back with valueOf.
            e.m_128359_("Place", rec.place.name());
            if (rec.owner != null) {
                e.m_128362_("Owner", rec.owner);
            }
            if (rec.dimension != null) {
                e.m_128359_("Dimension", rec.dimension.toString());
            }
            if (rec.pos != null) {
                e.m_128356_("Pos", rec.pos.m_121878_());
            }
            e.m_128379_("ExactPos", rec.exactPos);
            e.m_128356_("LastUsed", rec.lastUsed);
            if (rec.belongsTo != null) {
                e.m_128362_("BelongsTo", rec.belongsTo);
            }
            weaponsTag.m_128365_(uuid.toString(), e);
        });
        tag.m_128365_("InfusedWeapons", weaponsTag);
        CompoundTag expired = new CompoundTag();
        expiredWeapons.forEach((uuid, time) -> expired.m_128356_(uuid.toString(), time));
        tag.m_128365_("ExpiredWeapons", expired);
        CompoundTag ownersTag = new CompoundTag();
        weaponOwners.forEach((player, weapon) -> ownersTag.m_128362_(player.toString(), weapon));
        tag.m_128365_("WeaponOwners", ownersTag);
        CompoundTag revokedTag = new CompoundTag();
        revokedWeapons.forEach((uuid, time) -> revokedTag.m_128356_(uuid.toString(), time));
        tag.m_128365_("RevokedWeapons", revokedTag);
        return tag;
    }
}
