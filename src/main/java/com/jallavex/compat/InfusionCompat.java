/*
 * Keeps a persistent book, FruitUsersData, of infused weapons keyed by the id stored in each
 * item's infusion compound, so that recorded weapons count as users of their fruit. Every sighting
 * goes through see, which gives a copy an id and asks fate for a verdict. The copy is then
 * recorded by sighting, crumbled, or turned plain, and walkNested repeats this for item-shaped
 * compounds at any depth. tick must scan online players first, because verify checks player-held
 * records against that scan before expireUnused retires idle weapons. The books' weapons,
 * weaponOwners, revokedWeapons and expiredWeapons maps are shared by every method, and most
 * changes end in saveNow and, where counts move, FruitLimits.recount.
 */
package com.jallavex.compat;

import com.jallavex.DevilFruitLimits;
import com.jallavex.config.LimitsConfig;
import com.jallavex.data.FruitUsersData;
import com.jallavex.limits.FruitLimits;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Optional compat with the Infusion mod.
 *
 * Every infused weapon carries a {@code tag.infusion.id} UUID. Weapons seen in
 * player inventories, ender chests, containers, summoned-weapon data and on the
 * ground are recorded by that UUID and count as users of their fruit. Optionally
 * each player may own only one infused weapon, and weapons left unused for too
 * long crumble and free their fruit.
 */
public final class InfusionCompat {
    public static final String MODID = "infusion";

    /**
     * Key of the compound inside an item's tag that holds both the fruit and the id; infusedFruit
     * and weaponId both treat an item without it as plain.
     */
    private static final String INFUSION_TAG = "infusion";
    private static final String FRUIT = "fruit";
    private static final String ID = "id";
    /**
     * Key of the compound in a player's persistent data that seePlayer, takeCarried and
     * summonedCount walk; checkPlayerFile reads the same key under ForgeData in a saved player
     * file.
     */
    private static final String SUMMONED = "infusion_summoned_weapons";

    /** Item tags the server stamps with a weapon's owner. */
    public static final String OWNER = "jallavex_owner";
    /**
     * Written next to OWNER by writeOwner, or removed there when no name is found, and stripped
     * together with OWNER by turnPlain.
     */
    public static final String OWNER_NAME = "jallavex_owner_name";

    /**
     * Equals 86,400,000 ms, and it is a long, so 180 * DAY_MILLIS gives 15,552,000,000 in long
     * arithmetic, a value beyond the int range.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000L;

    /**
     * Boxed so that null can mean the mod list has not been asked yet; isInstalled fills it on the
     * first call and reuses it afterwards.
     */
    private static Boolean installed;

    private InfusionCompat() {
    }

    public static boolean isInstalled() {
        if (installed == null) {
            installed = ModList.get().isLoaded(MODID);
        }
        return installed;
    }

    /**
     * Each gate builds on the one before it: with INFUSION_COMPAT off, counting, blocking and
     * one-each are all off whatever their own flags say.
     */
    public static boolean isActive() {
        return isInstalled() && LimitsConfig.INFUSION_COMPAT.get();
    }

    public static boolean countsWeapons() {
        return isActive() && LimitsConfig.INFUSION_COUNT_WEAPONS.get();
    }

    public static boolean blocksInfusion() {
        return isActive() && LimitsConfig.INFUSION_BLOCK_INFUSION.get();
    }

    /** One infused weapon per player; implies counting. */
    public static boolean oneEach() {
        return countsWeapons() && LimitsConfig.INFUSION_ONE_EACH.get();
    }

    /** Number of recorded infused weapons per fruit. */
    public static Map<ResourceLocation, Integer> weaponUsers(MinecraftServer server) {
        // Each record in the books adds 1 to its fruit, so three records of one fruit give 3. When
        // counting is off, the result is an empty map, never null.
        Map<ResourceLocation, Integer> users = new HashMap<>();
        if (countsWeapons()) {
            FruitUsersData.get(server).weapons().values()
                    .forEach(weapon -> users.merge(weapon.fruit, 1, Integer::sum));
        }
        return users;
    }

    /** The fruit infused into this stack, or null if it is a plain (or absent) weapon. */
    @Nullable
    public static ResourceLocation infusedFruit(ItemStack stack) {
        return stack.m_41619_() ? null : infusedFruit(stack.m_41783_());
    }

    @Nullable
    private static ResourceLocation infusedFruit(@Nullable CompoundTag tag) {
        // A plain result also comes from an empty fruit string. After turnPlain removes the fruit
        // key, the leftover infusion compound no longer counts.
        if (tag == null || !tag.m_128425_(INFUSION_TAG, 10)) {
            return null;
        }
        String raw = tag.m_128469_(INFUSION_TAG).m_128461_(FRUIT);
        return raw.isEmpty() ? null : ResourceLocation.m_135820_(raw);
    }

    /** The copy's identity UUID, or null if this item never carried one. */
    @Nullable
    public static UUID weaponId(@Nullable CompoundTag tag) {
        if (tag == null || !tag.m_128425_(INFUSION_TAG, 10)) {
            return null;
        }
        CompoundTag infusion = tag.m_128469_(INFUSION_TAG);
        // An infused item with no id yields null here; see and walkItem with assignIds are the
        // only paths that then give it one.
        return infusion.m_128403_(ID) ? infusion.m_128342_(ID) : null;
    }

    /** The copy's identity UUID, assigning a fresh one if it has none. */
    private static UUID ensureId(CompoundTag tag) {
        // Putting the compound back under INFUSION_TAG after adding the id makes sure the id ends
        // up in this tag. Once written, the id is stable and later calls return it unchanged.
        CompoundTag infusion = tag.m_128469_(INFUSION_TAG);
        if (!infusion.m_128403_(ID)) {
            infusion.m_128362_(ID, UUID.randomUUID());
            tag.m_128365_(INFUSION_TAG, infusion);
        }
        return infusion.m_128342_(ID);
    }

    /** The server-stamped owner of the copy in this item's own data, or null if none. */
    @Nullable
    public static UUID taggedOwner(@Nullable CompoundTag tag) {
        return tag != null && tag.m_128403_(OWNER) ? tag.m_128342_(OWNER) : null;
    }

    /**
     * KEEP records the copy, and CRUMBLE destroys it. REVOKED, EXTRA and TAKEN turn it plain, but
     * only EXTRA and TAKEN revoke it again in the books, because a REVOKED id already sits in
     * revokedWeapons.
     */
    private enum Fate { KEEP, CRUMBLE, REVOKED, EXTRA, TAKEN }

    /**
     * A weapon's owner: the item's own stamp first, then the books, then Infusion's
     * registry. An owner found elsewhere is stamped onto the item.
     */
    @Nullable
    private static UUID ownerOf(MinecraftServer server, CompoundTag tag, UUID id, ResourceLocation fruit) {
        // Sources are tried in order and the first non-null owner wins. An owner found in the
        // books or the registry is stamped onto the item, so the next sighting stops at this first
        // check.
        UUID owner = taggedOwner(tag);
        if (owner != null) return owner;
        FruitUsersData.WeaponRecord record = FruitUsersData.get(server).weapons().get(id);
        owner = record != null ? record.belongsTo : null;
        // Infusion's registry is consulted only when the mod is loaded. If no source knows an
        // owner, null is returned and fate keeps the weapon.
        if (owner == null && isInstalled()) {
            owner = InfusionBridge.registeredOwner(fruit, id);
        }
        if (owner != null) {
            writeOwner(server, tag, owner);
        }
        return owner;
    }

    private static void writeOwner(MinecraftServer server, CompoundTag tag, UUID owner) {
        // The owner stamp is always written. The name comes from the m_129927_ lookup when that
        // object exists and knows the owner; otherwise any old OWNER_NAME is removed, so the name
        // never points at a previous owner.
        tag.m_128362_(OWNER, owner);
        String name = server.m_129927_() == null ? null : server.m_129927_()
                .m_11002_(owner).map(GameProfile::getName).orElse(null);
        if (name != null) {
            tag.m_128359_(OWNER_NAME, name);
        } else {
            tag.m_128473_(OWNER_NAME);
        }
    }

    /**
     * Verdict for one sighting: crumbled if expired, taken if unknown while its fruit
     * is capped, and under one-each revoked, an extra of an owner who already keeps
     * another, or kept.
     */
    private static Fate fate(MinecraftServer server, CompoundTag tag, UUID id, ResourceLocation fruit) {
        // Checks run in a fixed order. Expiry comes first, so an expired copy crumbles even if it
        // was also revoked. TAKEN only applies to ids missing from the books whose fruit is at its
        // cap, and under one-each not to revoked ones. For example, a copy dropped by verify after
        // its grace period comes back TAKEN if another user has filled the fruit meanwhile.
        FruitUsersData data = FruitUsersData.get(server);
        if (data.expiredWeapons().containsKey(id))
            return Fate.CRUMBLE;
        boolean known = data.weapons().containsKey(id);
        if (!known && !(oneEach() && data.revokedWeapons().containsKey(id)) && FruitLimits.isCapped(server, fruit))
            return Fate.TAKEN;
        if (!oneEach())
            return Fate.KEEP;
        // Revocation is checked before the owner lookup, so a revoked copy never claims the
        // owner's kept slot.
        if (data.revokedWeapons().containsKey(id))
            return Fate.REVOKED;
        UUID owner = ownerOf(server, tag, id, fruit);
        if (owner == null)
            return Fate.KEEP;
        UUID kept = data.weaponOwners().get(owner);
        if (kept == null) {
            // First weapon seen for this owner: it becomes the one they keep.
            data.weaponOwners().put(owner, id);
            // Claiming the kept slot changes the books, so they are flagged through m_77762_ even
            // though this method only judges the copy.
            data.m_77762_();
            return Fate.KEEP;
        }
        // For example, if owner A keeps weapon X, a sighting of X is KEEP, while a sighting of Y
        // stamped with A is EXTRA.
        return kept.equals(id) ? Fate.KEEP : Fate.EXTRA;
    }

    /**
     * Revokes a weapon in the books and frees its fruit. With {@code reach}, the copy
     * is also looked up at its recorded place and turned plain right away.
     */
    static void revoke(MinecraftServer server, UUID id, @Nullable ResourceLocation fruitHint, String reason,
                       boolean reach) {
        FruitUsersData data = FruitUsersData.get(server);
        // The record is removed first so its fruit can be read from the books; fruitHint only
        // matters when the books had no record for this id.
        FruitUsersData.WeaponRecord record = data.weapons().remove(id);
        ResourceLocation fruit = record != null ? record.fruit : fruitHint;
        // This timestamp lets fate return REVOKED for any copy still in circulation, and
        // expireUnused prunes it after 180 days.
        data.revokedWeapons().put(id, System.currentTimeMillis());
        // Unlinking the id from whoever kept it lets that owner claim another weapon on a later
        // sighting.
        data.weaponOwners().values().removeIf(id::equals);
        if (fruit != null && isInstalled()) {
            InfusionBridge.releaseRegistered(fruit, id, reason);
        }
        // The books are saved and the counts redone before anything is stripped, so the see call
        // inside stripNow already finds the id gone from the books.
        FruitUsersData.saveNow(server);
        FruitLimits.recount(server);
        DevilFruitLimits.LOGGER.info("Infused weapon #{} ({}) turns back into a plain weapon: {}.",
                id.toString().substring(0, 8), fruit, reason);
        // The recorded place is needed to find the copy, so nothing is reached when the books had
        // no record, even with reach set.
        if (reach && record != null) {
            stripNow(server, id, record);
        }
    }

    /**
     * Turns a copy into a plain weapon by removing its fruit, id and owner stamps;
     * with {@code release} it is revoked first.
     */
    private static void turnPlain(MinecraftServer server, CompoundTag tag, UUID id, ResourceLocation fruit,
                                  boolean release, String reason) {
        if (release) {
            // release is false when the copy was already revoked, so no second revoke, log line or
            // registry release happens for it.
            revoke(server, id, fruit, reason, false);
        }
        // Only the fruit and id keys are removed; with the fruit gone, infusedFruit reads the item
        // as plain from now on.
        CompoundTag infusion = tag.m_128469_(INFUSION_TAG);
        infusion.m_128473_(FRUIT);
        infusion.m_128473_(ID);
        tag.m_128473_(OWNER);
        tag.m_128473_(OWNER_NAME);
        // Drop any book entry and kept-weapon key still pointing at this id.
        FruitUsersData data = FruitUsersData.get(server);
        // This catches a book entry or a kept-slot link left behind when no revoke ran, as on the
        // REVOKED path. Counts are redone only when something was actually removed.
        if (data.weapons().remove(id) != null || data.weaponOwners().values().removeIf(id::equals)) {
            FruitUsersData.saveNow(server);
            FruitLimits.recount(server);
        }
    }

    /**
     * Tells the player the copy was with (carried or in their ender chest), if online,
     * why it turned plain.
     */
    private static void tellPlain(MinecraftServer server, Location location, Component weapon,
                                  @Nullable UUID owner, Fate fate) {
        // Only a player holding the copy or its ender chest is told. Copies on the ground or in
        // containers turn plain silently.
        ServerPlayer player = location.owner == null ? null : server.m_6846_().m_11259_(location.owner);
        if (player == null || location.place != FruitUsersData.WeaponRecord.Place.PLAYER
                && location.place != FruitUsersData.WeaponRecord.Place.ENDER_CHEST)
            return;
        if (fate == Fate.TAKEN) {
            player.m_213846_(Component.m_237119_()
                    .m_7220_(weapon.m_6881_().m_130940_(ChatFormatting.AQUA))
                    .m_7220_(Component.m_237113_(" turned back into a plain weapon: while it was out of sight, "
                            + "its fruit found another user, and the world can't hold one copy too many.")
                            .m_130940_(ChatFormatting.RED)));
            return;
        }
        // For REVOKED, the wording depends on whether the reader is the stamped owner. The caller
        // reads that owner before turnPlain removes the stamp.
        String why = fate == Fate.REVOKED
                ? (player.m_20148_().equals(owner) ? "you infused another one" : "its owner infused or took another one")
                : "its owner already has one";
        player.m_213846_(Component.m_237119_()
                .m_7220_(weapon.m_6881_().m_130940_(ChatFormatting.AQUA))
                .m_7220_(Component.m_237113_(" turned back into a plain weapon: " + why
                        + ". A player can own only one Devil Fruit weapon.").m_130940_(ChatFormatting.RED)));
    }

    private static String reason(Fate fate) {
        // The text reaches revoke only through turnPlain with release set, which happens for EXTRA
        // and TAKEN, never for REVOKED.
        return fate == Fate.TAKEN ? "Its fruit found another user while it was out of sight"
                : "Its owner already has another infused weapon";
    }

    /**
     * Looks for a revoked weapon at its recorded place (ground, ender chest or nearby
     * containers) and runs it through {@link #see} so it turns plain now.
     */
    private static void stripNow(MinecraftServer server, UUID id, FruitUsersData.WeaponRecord record) {
        // Only loaded positions are reached. A record whose place is not loaded stays revoked in
        // the books, and the copy turns plain through fate when it is next seen.
        switch (record.place) {
            case GROUND -> {
                ServerLevel level = level(server, record.dimension);
                Entity entity = level == null || record.pos == null || !level.m_46805_(record.pos)
                        ? null : level.m_8791_(record.owner);
                if (entity instanceof ItemEntity item && item.m_6084_()) {
                    // Work on a copy and set it back so the entity picks up the change.
                    ItemStack stack = item.m_32055_().m_41777_();
                    see(server, stack, Location.ground(item));
                    item.m_32045_(stack);
                }
            }
            case CONTAINER -> {
                ServerLevel level = level(server, record.dimension);
                if (level == null || record.pos == null || !level.m_46805_(record.pos))
                    return;
                // The search radius matches isStillThere: 2 around an exact container position and
                // 8 around an inexact one. The stack is changed in place and its block entity is
                // flagged through m_6596_.
                forContainersNear(level, record.pos, record.exactPos ? 2 : 8, (blockEntity, stack) -> {
                    if (stackContains(stack, id)) {
                        see(server, stack, Location.container(level, blockEntity.m_58899_(), true));
                        blockEntity.m_6596_();
                    }
                });
            }
            case ENDER_CHEST -> {
                // The ender chest is only reached while its player is online; otherwise the copy
                // waits to be seen again.
                ServerPlayer player = server.m_6846_().m_11259_(record.owner);
                if (player != null) {
                    Container chest = player.m_36327_();
                    for (int i = 0; i < chest.m_6643_(); i++) {
                        if (stackContains(chest.m_8020_(i), id)) {
                            see(server, chest.m_8020_(i), Location.enderChest(player));
                            chest.m_6596_();
                        }
                    }
                }
            }
            default -> {
            } // Carried or unknown: nothing to reach here
        }
    }

    /** Where a copy currently is, with a human-readable label. */
    public static final class Location {
        final FruitUsersData.WeaponRecord.Place place;
        final UUID owner;
        final ResourceLocation dimension;
        final BlockPos pos;
        final boolean exactPos;
        final String label;

        private Location(FruitUsersData.WeaponRecord.Place place, @Nullable UUID owner, @Nullable Level level,
                         @Nullable BlockPos pos, boolean exactPos, String label) {
            this.place = place;
            this.owner = owner;
            this.dimension = level == null ? null : level.m_46472_().m_135782_();
            this.pos = pos == null ? null : pos.m_7949_();
            this.exactPos = exactPos;
            this.label = label;
        }

        public static Location player(ServerPlayer player) {
            return new Location(FruitUsersData.WeaponRecord.Place.PLAYER, player.m_20148_(), null, null, false,
                    "with " + player.m_36316_().getName());
        }

        public static Location enderChest(ServerPlayer player) {
            return new Location(FruitUsersData.WeaponRecord.Place.ENDER_CHEST, player.m_20148_(), null, null, false,
                    "in " + player.m_36316_().getName() + "'s ender chest");
        }

        public static Location container(Level level, BlockPos pos, boolean exact) {
            return new Location(FruitUsersData.WeaponRecord.Place.CONTAINER, null, level, pos, exact,
                    "in a container at " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_());
        }

        /**
         * exactPos is always false here; it only affects the container search radius, so ground
         * lookups ignore it.
         */
        public static Location ground(ItemEntity entity) {
            BlockPos pos = entity.m_20183_();
            return new Location(FruitUsersData.WeaponRecord.Place.GROUND, entity.m_20148_(), entity.m_9236_(), pos,
                    false, "on the ground at " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_());
        }
    }

    /** Decides the fate of each infused item found while walking NBT. */
    private interface Judge {
        Fate fate(CompoundTag tag, UUID id, ResourceLocation fruit);
    }

    /** Handles an item whose fate is anything but KEEP. */
    private interface Outcome {
        void happened(CompoundTag tag, UUID id, ResourceLocation fruit, Component name, Fate fate);
    }

    /**
     * Registers one stack seen at a known location, judging it and anything nested in it.
     *
     * @return the UUIDs of the counted weapons it holds (its own plus any nested),
     *         possibly empty
     */
    public static Set<UUID> see(MinecraftServer server, ItemStack stack, Location location) {
        Set<UUID> found = new HashSet<>();
        // Off, or given an empty stack, the method returns an empty set, never null, so callers
        // can always addAll the result.
        if (!countsWeapons() || stack.m_41619_()) {
            return found;
        }
        ResourceLocation fruit = infusedFruit(stack);
        if (fruit != null) {
            CompoundTag tag = stack.m_41784_();
            // Any infused stack seen here gets an id, so the first sighting of a fresh copy gives
            // it its identity in the books.
            UUID id = ensureId(tag);
            Fate fate = fate(server, tag, id, fruit);
            // The fruit is released through the bridge before the stack is emptied. Removing the
            // expiry entry afterwards ends its bookkeeping, and returning early skips anything
            // nested in the destroyed stack.
            if (fate == Fate.CRUMBLE) {
                Component name = stack.m_41786_().m_6881_();
                InfusionBridge.releaseFruit(stack, "Infused weapon crumbled from disuse");
                stack.m_41764_(0);
                FruitUsersData.get(server).expiredWeapons().remove(id);
                tellCrumbled(server, location, name, fruit);
                FruitUsersData.saveNow(server);
                return found;
            }
            if (fate == Fate.REVOKED || fate == Fate.EXTRA || fate == Fate.TAKEN) {
                Component name = stack.m_41786_().m_6881_();
                // The owner is read before turnPlain removes the stamp, so tellPlain can still
                // word the REVOKED message.
                UUID owner = taggedOwner(tag);
                turnPlain(server, tag, id, fruit, fate != Fate.REVOKED, reason(fate));
                tellPlain(server, location, name, owner, fate);
                return found;
            }
            // Only KEEP reaches this point, and the item's own stamp is passed so it can override
            // the owner in the books.
            sighting(server, id, fruit, location, taggedOwner(tag));
            found.add(id);
        }
        CompoundTag nbt = stack.m_41783_();
        if (nbt != null) {
            // Nested copies are walked with ids assigned and the same verdicts applied. Their
            // sightings pass no owner, so a nested copy never overrides the books' owner.
            walkNested(nbt, true, judge(server), (nestedId, nestedFruit) -> {
                sighting(server, nestedId, nestedFruit, location, null);
                found.add(nestedId);
            }, outcome(server, location));
        }
        return found;
    }

    /** The verdict behind every nested sighting, via {@link #fate}. */
    private static Judge judge(MinecraftServer server) {
        return (tag, id, fruit) -> fate(server, tag, id, fruit);
    }

    /** Crumbles or turns plain a nested copy and tells whoever it was with. */
    private static Outcome outcome(MinecraftServer server, Location location) {
        // For a nested CRUMBLE, walkItem has already released the fruit and set Count to 0 in the
        // serialized item, so only the books, the message and the save remain.
        return (tag, id, fruit, name, fate) -> {
            if (fate == Fate.CRUMBLE) {
                FruitUsersData.get(server).expiredWeapons().remove(id);
                tellCrumbled(server, location, name, fruit);
                FruitUsersData.saveNow(server);
            } else {
                UUID owner = taggedOwner(tag);
                turnPlain(server, tag, id, fruit, fate != Fate.REVOKED, reason(fate));
                tellPlain(server, location, name, owner, fate);
            }
        };
    }

    /** Tells the player the copy was with that it crumbled, and logs it. */
    private static void tellCrumbled(MinecraftServer server, Location location, Component weapon,
                                     ResourceLocation fruit) {
        ServerPlayer player = location.owner == null ? null : server.m_6846_().m_11259_(location.owner);
        if (player != null && (location.place == FruitUsersData.WeaponRecord.Place.PLAYER
                || location.place == FruitUsersData.WeaponRecord.Place.ENDER_CHEST)) {
            player.m_213846_(Component.m_237119_()
                    .m_7220_(weapon.m_6881_().m_130940_(ChatFormatting.AQUA))
                    .m_7220_(Component.m_237113_(" crumbled to dust after lying unused for too long. The ")
                            .m_7220_(FruitLimits.fruitName(fruit))
                            .m_130946_(" inside is free again.")
                            .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC)));
        }
        DevilFruitLimits.LOGGER.info("Expired infused weapon ({}) crumbled {}.", fruit, location.label);
    }

    private static void sighting(MinecraftServer server, UUID id, ResourceLocation fruit,
                                 Location location, @Nullable UUID belongsTo) {
        // A new record is created when the id is unknown or its recorded fruit differs.
        FruitUsersData data = FruitUsersData.get(server);
        FruitUsersData.WeaponRecord record = data.weapons().get(id);
        boolean added = record == null || !record.fruit.equals(fruit);
        if (added) {
            record = new FruitUsersData.WeaponRecord(fruit, location.label);
            data.weapons().put(id, record);
        }
        // moved is computed before the record is overwritten, since it compares the old place,
        // owner and position with the new location.
        boolean moved = record.place != location.place
                || !Objects.equals(record.owner, location.owner)
                || !Objects.equals(record.pos, location.pos);
        // The owner stamped on the item overrides the books.
        if (belongsTo != null && !belongsTo.equals(record.belongsTo)) {
            record.belongsTo = belongsTo;
            moved = true;
        }
        record.holder = location.label;
        // Each sighting stamps lastSeen and clears missingSince, which restarts verify's miss
        // clock. lastUsed is not touched here; only seePlayer sets it, so copies on the ground or
        // in containers grow idle.
        record.lastSeen = System.currentTimeMillis();
        record.missingSince = 0L;
        record.place = location.place;
        record.owner = location.owner;
        record.dimension = location.dimension;
        record.pos = location.pos;
        record.exactPos = location.exactPos;
        // Routine sightings only flag the books through m_77762_; a full save happens just for new
        // or moved records.
        data.m_77762_();
        if (added || moved) {
            // New or moved weapons are saved at once.
            FruitUsersData.saveNow(server);
        }
    }

    /**
     * A freshly infused weapon dropped as an item entity. Under one-each its maker
     * becomes the owner and their previous weapon is revoked; then it is recorded on
     * the ground.
     */
    public static void onInfused(ItemEntity weapon, @Nullable Entity thrower) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ItemStack stack = weapon.m_32055_();
        ResourceLocation fruit = infusedFruit(stack);
        // Nothing happens without a running server, while counting is off, or when the dropped
        // stack carries no fruit.
        if (server == null || !countsWeapons() || fruit == null) {
            return;
        }
        if (oneEach() && thrower instanceof ServerPlayer maker) {
            // The id is ensured before the owner stamp so that weaponOwners can map the maker to
            // it.
            CompoundTag tag = stack.m_41784_();
            UUID id = ensureId(tag);
            writeOwner(server, tag, maker.m_20148_());
            FruitUsersData data = FruitUsersData.get(server);
            // put returns the maker's previously kept id, if any.
            UUID previous = data.weaponOwners().put(maker.m_20148_(), id);
            data.m_77762_();
            if (previous != null && !previous.equals(id)) {
                // The maker already owned another weapon: that one is revoked.
                FruitUsersData.WeaponRecord old = data.weapons().get(previous);
                Component told = Component.m_237113_("You can own only one Devil Fruit weapon. Your old one");
                if (old != null) {
                    told = Component.m_237119_().m_7220_(told).m_130946_(" (")
                            .m_7220_(FruitLimits.fruitName(old.fruit)).m_130946_(", " + old.holder + ")");
                }
                // revoke is called with reach, so the old copy is turned plain at once if its
                // recorded place is loaded.
                revoke(server, previous, null, "Its owner infused another weapon", true);
                maker.m_213846_(Component.m_237119_().m_7220_(told)
                        .m_130946_(" turns back into a plain weapon, and its fruit is free again.")
                        .m_130940_(ChatFormatting.GOLD));
            }
        }
        // The new copy is then judged: the maker's stamp and kept slot both point at it, so fate
        // keeps it and it is recorded on the ground.
        see(server, stack, Location.ground(weapon));
        FruitLimits.recount(server);
    }

    /** A copy's infusion was wiped: drop it from the books. Plain and unknown ids are no-ops. */
    public static void onInfusionWiped(ItemStack stack) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // weaponId does not look at the fruit, so a copy whose fruit is already gone is still
        // matched by its id.
        UUID id = weaponId(stack.m_41783_());
        if (server == null || id == null)
            return;
        FruitUsersData data = FruitUsersData.get(server);
        boolean removed = data.weapons().remove(id) != null;
        // |= makes both removals run even when the first one succeeds. The id is not added to
        // revokedWeapons, so the same id seen later counts as unknown.
        removed |= data.weaponOwners().values().removeIf(id::equals);
        if (removed) {
            FruitUsersData.saveNow(server);
            FruitLimits.recount(server);
        }
    }

    /**
     * One-time pass for books written before owners were tracked: each recorded weapon
     * gets its owner from the books or Infusion's registry, each owner keeps their
     * current or most recently used weapon, and the rest are revoked.
     */
    public static void migrateOwners(MinecraftServer server) {
        // This runs at most once: markOwnersMigrated sets the flag that ends later calls here.
        // Weapons for which no owner is found stay out of byOwner and are left alone.
        if (!oneEach())
            return;
        FruitUsersData data = FruitUsersData.get(server);
        if (data.ownersMigrated())
            return;
        Map<UUID, List<UUID>> byOwner = new HashMap<>();
        data.weapons().forEach((id, record) -> {
            UUID owner = record.belongsTo != null
                    ? record.belongsTo
                    : InfusionBridge.registeredOwner(record.fruit, id);
            if (owner != null) {
                record.belongsTo = owner;
                byOwner.computeIfAbsent(owner, key -> new ArrayList<>()).add(id);
            }
        });
        List<UUID> extras = new ArrayList<>();
        byOwner.forEach((owner, ids) -> {
            UUID kept = data.weaponOwners().get(owner);
            // An existing kept link wins if it is one of the owner's weapons. Otherwise the weapon
            // with the highest lastUsed is kept: X used at 100 and Y used at 500 keep Y and revoke
            // X.
            if (kept == null || !ids.contains(kept)) {
                kept = ids.stream().max((a, b) -> Long.compare(
                        data.weapons().get(a).lastUsed, data.weapons().get(b).lastUsed)).orElseThrow();
                data.weaponOwners().put(owner, kept);
            }
            for (UUID id : ids)
                if (!id.equals(kept))
                    extras.add(id);
        });
        // Extras are collected first and revoked after both loops, because revoke removes entries
        // from data.weapons(), which the first loop iterates and the comparison reads. reach is
        // false, so copies turn plain only when next seen.
        extras.forEach(id -> revoke(server, id, null, "Its owner already has another infused weapon", false));
        data.markOwnersMigrated();
        FruitUsersData.saveNow(server);
        DevilFruitLimits.LOGGER.info("One infused weapon each: {} owners found, {} extra weapons turn back into plain weapons.",
                byOwner.size(), extras.size());
    }

    /** Number of distinct infused weapons in a player's summoned-weapon data. */
    public static int summonedCount(ServerPlayer player) {
        CompoundTag summoned = player.getPersistentData().m_128469_(SUMMONED);
        if (summoned.m_128456_())
            return 0;
        Set<UUID> ids = new HashSet<>();
        // The walk is read-only: no judge, no ids assigned, and copies without an id are not
        // counted. The set collapses repeated ids, so two entries with one id count as 1.
        walkNested(summoned, false, null, (id, fruit) -> ids.add(id), null);
        return ids.size();
    }

    /** Periodic scan: every online player, then missing checks and disuse expiry. */
    public static void tick(MinecraftServer server) {
        if (!countsWeapons())
            return;
        // The carried map must be built before verify runs. An offline player has no entry, so
        // their PLAYER records come back unknown rather than missing.
        Map<UUID, Set<UUID>> carried = new HashMap<>();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            carried.put(player.m_20148_(), seePlayer(server, player));
        }
        verify(server, carried);
        expireUnused(server);
    }

    /** Register everything one player is carrying; returns the counted weapon UUIDs. */
    public static Set<UUID> seePlayer(MinecraftServer server, ServerPlayer player) {
        Set<UUID> found = new HashSet<>();
        Location withPlayer = Location.player(player);
        // Inventory slots are seen first, then the stack from f_36096_.m_142621_, then the
        // summoned-weapon data, all labelled as with this player.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            found.addAll(see(server, player.m_150109_().m_8020_(i), withPlayer));
        }
        found.addAll(see(server, player.f_36096_.m_142621_(), withPlayer));
        // Summoned weapons live in the player's persistent data: walk it so they count too.
        CompoundTag summoned = player.getPersistentData().m_128469_(SUMMONED);
        if (!summoned.m_128456_()) {
            walkNested(summoned, true, judge(server), (id, fruit) -> {
                sighting(server, id, fruit, withPlayer, null);
                found.add(id);
            }, outcome(server, withPlayer));
        }
        // takeCarried runs after the sightings, so any weapon it claims or turns plain already has
        // its book record updated.
        takeCarried(server, player);
        // Carried weapons still in the books count as used now.
        long now = System.currentTimeMillis();
        Map<UUID, FruitUsersData.WeaponRecord> weapons = FruitUsersData.get(server).weapons();
        // Ids that were revoked or turned plain during this scan are dropped, so get below never
        // returns null.
        found.removeIf(id -> !weapons.containsKey(id));
        for (UUID id : found) {
            weapons.get(id).lastUsed = now;
        }
        // An open container screen: its slots are seen too.
        if (player.f_36096_ != player.f_36095_) {
            found.addAll(seeContainerSlots(server, player));
        }
        return found;
    }

    /**
     * Under one-each, for a survival player: a carried weapon owned by someone else
     * becomes theirs if they own none yet, and otherwise turns plain. While they hold
     * their own weapon and the carry limit is positive, other weapons are left alone.
     */
    private static void takeCarried(MinecraftServer server, ServerPlayer player) {
        // The two player checks at the start limit this to the players the javadoc describes;
        // one-each off skips it entirely.
        if (!oneEach() || player.m_7500_() || player.m_5833_())
            return;
        FruitUsersData data = FruitUsersData.get(server);
        UUID me = player.m_20148_();
        Inventory inventory = player.m_150109_();
        List<ItemStack> carried = new ArrayList<>();
        // The slot at f_35977_ goes first. A player who owns nothing therefore claims the stack in
        // that slot before any other stack they carry.
        carried.add(inventory.m_8020_(inventory.f_35977_));
        for (int i = 0; i < inventory.m_6643_(); i++) {
            if (i != inventory.f_35977_)
                carried.add(inventory.m_8020_(i));
        }
        carried.add(player.f_36096_.m_142621_());
        // Does the player carry (or have summoned) the weapon they own?
        UUID mine = data.weaponOwners().get(me);
        boolean holdsOwn = false;
        if (mine != null) {
            for (ItemStack stack : carried) {
                holdsOwn |= infusedFruit(stack) != null && mine.equals(weaponId(stack.m_41783_()));
            }
            Set<UUID> summoned = new HashSet<>();
            walkNested(player.getPersistentData().m_128469_(SUMMONED), false, null,
                    (id, fruit) -> summoned.add(id), null);
            holdsOwn |= summoned.contains(mine);
        }
        // For example, a player owning nothing carries A in that first slot and B elsewhere. A
        // becomes theirs; for B, holdsOwn is now true, so B is left alone if the carry limit is
        // positive and turns plain otherwise.
        for (ItemStack stack : carried) {
            ResourceLocation fruit = infusedFruit(stack);
            UUID id = fruit == null ? null : weaponId(stack.m_41783_());
            if (id == null)
                continue;
            CompoundTag tag = stack.m_41783_();
            UUID owner = taggedOwner(tag);
            if (me.equals(owner))
                continue; // Their own weapon
            if (holdsOwn && InfusionCarryLimit.limit() > 0)
                continue; // Carrying others is allowed under the carry limit
            // mine is read again on each pass because claiming a weapon earlier in this loop
            // changes it.
            mine = data.weaponOwners().get(me);
            if (mine == null) {
                // They own none yet: the carried weapon becomes theirs, leaving its old owner.
                if (owner != null) {
                    // The two-argument remove unlinks the previous owner only if this id was the
                    // one they kept.
                    data.weaponOwners().remove(owner, id);
                }
                data.weaponOwners().put(me, id);
                writeOwner(server, tag, me);
                FruitUsersData.WeaponRecord record = data.weapons().get(id);
                if (record != null) {
                    record.belongsTo = me;
                }
                if (isInstalled()) {
                    InfusionBridge.setRegisteredOwner(fruit, id, me);
                }
                FruitUsersData.saveNow(server);
                holdsOwn = true;
                player.m_213846_(Component.m_237113_("The ")
                        .m_7220_(stack.m_41786_().m_6881_().m_130940_(ChatFormatting.AQUA))
                        .m_130946_(" is yours now. You can own only one Devil Fruit weapon: another you infuse or take turns back into a plain weapon.")
                        .m_130940_(ChatFormatting.GRAY));
                continue;
            }
            // They already own a weapon: this one turns plain.
            Component name = stack.m_41786_().m_6881_();
            turnPlain(server, tag, id, fruit, true, "Its holder already owns an infused weapon");
            player.m_213846_(Component.m_237119_()
                    .m_7220_(name.m_6881_().m_130940_(ChatFormatting.AQUA))
                    .m_7220_(Component.m_237113_(" turned back into a plain weapon: you already own a Devil Fruit weapon,"
                            + " and a player can own only one. Its fruit is free again.")
                            .m_130940_(ChatFormatting.RED)));
        }
    }

    /**
     * Registers the stacks in the open screen's slots, other than the player's own
     * inventory, and marks changed any slot whose stack {@link #see} altered.
     */
    public static Set<UUID> seeContainerSlots(MinecraftServer server, ServerPlayer player) {
        Set<UUID> found = new HashSet<>();
        for (Slot slot : player.f_36096_.f_38839_) {
            // Slots backed by the player's own inventory are skipped, since seePlayer has already
            // scanned them.
            if (slot.f_40218_ == player.m_150109_())
                continue; // Covered by the player scan
            // Ender chest, a block entity container at its exact spot, or anything else at the player's position.
            Location location;
            if (slot.f_40218_ == player.m_36327_()) {
                location = Location.enderChest(player);
            } else if (slot.f_40218_ instanceof BlockEntity blockEntity) {
                location = Location.container(player.m_9236_(), blockEntity.m_58899_(), true);
            } else {
                location = Location.container(player.m_9236_(), player.m_20183_(), false);
            }
            ItemStack stack = slot.m_7993_();
            // Only non-empty stacks with a tag are compared; a before-value is taken so that
            // changes made by see can be noticed.
            boolean infused = !stack.m_41619_() && stack.m_41783_() != null;
            CompoundTag before = infused ? stack.m_41783_().m_6426_() : null;
            found.addAll(see(server, stack, location));
            // The slot is marked changed through m_6654_ when see emptied the stack by crumbling
            // it, or when the tag now differs from its before-value, for example after turnPlain
            // or after a new id.
            if (infused && (stack.m_41619_() || !before.equals(stack.m_41783_()))) {
                slot.m_6654_();
            }
        }
        return found;
    }

    /** Marks recorded weapons missing and, with auto-release, drops those missing past the grace period. */
    public static void verify(MinecraftServer server, Map<UUID, Set<UUID>> carried) {
        FruitUsersData data = FruitUsersData.get(server);
        long now = System.currentTimeMillis();
        // The grace setting is multiplied by 1000 to compare with millisecond times; a value of
        // 300 gives 300,000 ms.
        long grace = LimitsConfig.INFUSION_MISSING_GRACE.get() * 1000L;
        boolean autoRelease = LimitsConfig.INFUSION_AUTO_RELEASE.get();
        boolean changed = false;

        for (Iterator<Map.Entry<UUID, FruitUsersData.WeaponRecord>> it = data.weapons().entrySet().iterator(); it.hasNext();) {
            Map.Entry<UUID, FruitUsersData.WeaponRecord> entry = it.next();
            FruitUsersData.WeaponRecord record = entry.getValue();
            Boolean present = isStillThere(server, entry.getKey(), record, carried);
            if (present == null || present) {
                record.missingSince = 0L; // Present, or can't be checked now: not missing
                continue;
            }
            // The first miss only starts the clock, so a record is never released on the pass that
            // first finds it missing.
            if (record.missingSince == 0L) {
                record.missingSince = now;
                continue;
            }
            // Release needs auto-release, a full grace period since the first miss, and no
            // sighting since then. With a grace of 300,000 ms, a miss first noted at t is released
            // at the first pass at or after t + 300,000. The record is removed but not revoked, so
            // a copy that reappears counts as unknown.
            if (autoRelease && now - record.missingSince >= grace && record.lastSeen < record.missingSince) {
                DevilFruitLimits.LOGGER.info("Infused weapon #{} ({}) is gone from {}; its copy is free again.",
                        entry.getKey().toString().substring(0, 8), record.fruit, record.holder);
                it.remove();
                changed = true;
            }
        }
        // Starting or clearing the miss clock does not trigger a save here; only removals do.
        if (changed) {
            FruitUsersData.saveNow(server);
        }
    }

    /**
     * Prunes old revoked and expired entries, and expires weapons unused for
     * {@code INFUSION_UNUSED_DAYS}: their fruit is freed at once and the copy crumbles
     * when next seen. Copies on the ground in loaded areas crumble right away.
     */
    public static void expireUnused(MinecraftServer server) {
        FruitUsersData data = FruitUsersData.get(server);
        long now = System.currentTimeMillis();
        // Revoked entries are kept for 180 days.
        boolean changed = data.revokedWeapons().values().removeIf(at -> now - at > 180 * DAY_MILLIS);
        int days = LimitsConfig.INFUSION_UNUSED_DAYS.get();
        if (days <= 0) {
            if (changed) {
                FruitUsersData.saveNow(server);
            }
            return;
        }
        // days is an int, but multiplying by the long DAY_MILLIS keeps the result exact: 30 days
        // give 2,592,000,000 ms, a value past the int range.
        long maxUnused = days * DAY_MILLIS;
        Iterator<Map.Entry<UUID, FruitUsersData.WeaponRecord>> it = data.weapons().entrySet().iterator();
        Map<FruitUsersData.WeaponRecord, UUID> groundToCrumble = new HashMap<>();
        while (it.hasNext()) {
            Map.Entry<UUID, FruitUsersData.WeaponRecord> entry = it.next();
            FruitUsersData.WeaponRecord record = entry.getValue();
            if (now - record.lastUsed <= maxUnused) {
                continue;
            }
            DevilFruitLimits.LOGGER.info("Infused weapon #{} ({}) was not used for {} days; its copy is free and it will crumble.",
                    entry.getKey().toString().substring(0, 8), record.fruit, days);
            // Removing the record frees the fruit in weaponUsers. The expiry entry makes fate
            // return CRUMBLE when the copy is next seen, and unlinking the kept slot lets the
            // owner claim another weapon.
            it.remove();
            data.expiredWeapons().put(entry.getKey(), now);
            data.weaponOwners().values().removeIf(entry.getKey()::equals);
            changed = true;
            // Only GROUND records are queued for immediate crumbling; copies elsewhere crumble
            // when a scan next finds them.
            if (record.place == FruitUsersData.WeaponRecord.Place.GROUND) {
                groundToCrumble.put(record, entry.getKey());
            }
        }
        // Crumble expired copies lying on the ground in loaded areas now.
        groundToCrumble.keySet().forEach(record -> {
            ServerLevel level = level(server, record.dimension);
            Entity entity = level == null || record.pos == null || !level.m_46805_(record.pos)
                    ? null : level.m_8791_(record.owner);
            if (entity instanceof ItemEntity item && item.m_6084_()) {
                // The expiry entry was just added, so see crumbles the copy and removes that
                // entry. The empty entity is then discarded through m_146870_.
                see(server, item.m_32055_(), Location.ground(item));
                if (item.m_32055_().m_41619_()) {
                    // Crumbled: remove the now empty item entity.
                    item.m_146870_();
                }
            }
        });
        // Expired entries are kept for 180 days.
        changed |= data.expiredWeapons().values().removeIf(at -> now - at > 180 * DAY_MILLIS);
        if (changed) {
            FruitUsersData.saveNow(server);
        }
    }

    /** true / false, or null when the recorded place can't be checked now. */
    @Nullable
    private static Boolean isStillThere(MinecraftServer server, UUID id, FruitUsersData.WeaponRecord record,
                                        Map<UUID, Set<UUID>> carried) {
        // Returns null rather than false whenever the place cannot be checked, and verify treats
        // null like present: an offline player, an unloaded position or an UNKNOWN place never
        // starts the miss clock.
        switch (record.place) {
            case PLAYER -> {
                Set<UUID> ids = carried.get(record.owner);
                return ids == null ? null : ids.contains(id);
            }
            case ENDER_CHEST -> {
                ServerPlayer player = server.m_6846_().m_11259_(record.owner);
                return player == null ? null : containerContains(player.m_36327_(), id);
            }
            case GROUND -> {
                ServerLevel level = level(server, record.dimension);
                if (level == null || record.pos == null || !level.m_46805_(record.pos))
                    return null;
                Entity entity = level.m_8791_(record.owner);
                // A GROUND record is present only if the entity found by its stored id still
                // exists and holds this id, either itself or nested.
                return entity instanceof ItemEntity item && item.m_6084_() && stackContains(item.m_32055_(), id);
            }
            case CONTAINER -> {
                ServerLevel level = level(server, record.dimension);
                if (level == null || record.pos == null || !level.m_46805_(record.pos))
                    return null;
                // Exact positions search close by, inexact ones a wider area.
                boolean[] there = {false};
                forContainersNear(level, record.pos, record.exactPos ? 2 : 8,
                        (blockEntity, stack) -> there[0] |= stackContains(stack, id));
                return there[0];
            }
            default -> {
                return null; // UNKNOWN: can't tell whether it left
            }
        }
    }

    /**
     * Calls {@code each} for every stack held by block entities near {@code center}
     * (plain containers or item handler capabilities), in loaded chunks only.
     */
    private static void forContainersNear(ServerLevel level, BlockPos center, int radius,
                                          BiConsumer<BlockEntity, ItemStack> each) {
        // Chunk columns are found by shifting block coordinates by 4. With center x = 100 and
        // radius 8, x runs from 92 to 108, giving chunks 5 to 6.
        int minChunkX = (center.m_123341_() - radius) >> 4;
        int maxChunkX = (center.m_123341_() + radius) >> 4;
        int minChunkZ = (center.m_123343_() - radius) >> 4;
        int maxChunkZ = (center.m_123343_() + radius) >> 4;
        // Each block entity position is compared with center through m_123331_ against radius
        // squared times 3, which is 192 for radius 8 and 12 for radius 2.
        double maxDistance = (double) radius * radius * 3;
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                // Chunks that are not loaded are skipped, so this scan never loads a chunk.
                if (!level.m_7232_(cx, cz)) {
                    continue; // Not loaded: skip
                }
                LevelChunk chunk = level.m_6325_(cx, cz);
                // The loop runs over a copy of the chunk's block entities, so changes made by the
                // callback, such as see crumbling a stack, cannot disturb it.
                for (BlockEntity blockEntity : new ArrayList<>(chunk.m_62954_().values())) {
                    if (blockEntity.m_58899_().m_123331_(center) > maxDistance) {
                        continue;
                    }
                    // Block entities that are a Container are read slot by slot; only the rest are
                    // asked for an item handler capability, so none is visited twice.
                    if (blockEntity instanceof Container container) {
                        for (int i = 0; i < container.m_6643_(); i++) {
                            each.accept(blockEntity, container.m_8020_(i));
                        }
                    } else {
                        IItemHandler handler = blockEntity.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
                        if (handler != null) {
                            for (int i = 0; i < handler.getSlots(); i++) {
                                each.accept(blockEntity, handler.getStackInSlot(i));
                            }
                        }
                    }
                }
            }
        }
    }

    private static boolean containerContains(Container container, UUID id) {
        for (int i = 0; i < container.m_6643_(); i++) {
            if (stackContains(container.m_8020_(i), id)) {
                return true;
            }
        }
        return false;
    }

    private static boolean stackContains(ItemStack stack, UUID id) {
        if (stack.m_41619_() || stack.m_41783_() == null) {
            return false;
        }
        // A top-level match also needs the fruit to be present, so a copy already turned plain
        // never matches.
        if (id.equals(weaponId(stack.m_41783_())) && infusedFruit(stack) != null) {
            return true;
        }
        Set<UUID> nested = new HashSet<>();
        // The nested check is a read-only walk with no judge, so it only sees copies that already
        // carry an id.
        walkNested(stack.m_41783_(), false, null, (nestedId, fruit) -> nested.add(nestedId), null);
        return nested.contains(id);
    }

    @Nullable
    private static ServerLevel level(MinecraftServer server, @Nullable ResourceLocation dimension) {
        // A null dimension, as recorded for player and ender-chest places, gives a null level,
        // which callers treat as a place that cannot be checked.
        return dimension == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimension));
    }

    /**
     * Checks a player's saved data (inventory, summoned weapons and ender chest). With
     * auto-release, weapons the books place with this player that are missing from the
     * file are dropped; weapons found in the file are recorded with the player.
     *
     * @return whether the books changed
     */
    public static boolean checkPlayerFile(MinecraftServer server, UUID player, CompoundTag playerNbt, String name) {
        if (!countsWeapons()) {
            return false;
        }
        FruitUsersData data = FruitUsersData.get(server);
        Map<UUID, ResourceLocation> inventory = new HashMap<>();
        Map<UUID, ResourceLocation> enderChest = new HashMap<>();
        // Inventory and summoned weapons share one map because both count as with the player;
        // ender-chest contents are kept apart so they are recorded under their own place.
        walkNested(playerNbt.m_128437_("Inventory", 10), false, null, inventory::put, null);
        walkNested(playerNbt.m_128469_("ForgeData").m_128469_(SUMMONED), false, null, inventory::put, null);
        walkNested(playerNbt.m_128437_("EnderItems", 10), false, null, enderChest::put, null);
        boolean changed = false;
        for (Iterator<Map.Entry<UUID, FruitUsersData.WeaponRecord>> it = data.weapons().entrySet().iterator(); it.hasNext();) {
            Map.Entry<UUID, FruitUsersData.WeaponRecord> entry = it.next();
            FruitUsersData.WeaponRecord record = entry.getValue();
            // Only records that place the weapon with this player or in their ender chest can be
            // released here, and only with auto-release on. A weapon the books put elsewhere is
            // never dropped by this check.
            boolean withThisPlayer = player.equals(record.owner) && (record.place == FruitUsersData.WeaponRecord.Place.PLAYER
                    || record.place == FruitUsersData.WeaponRecord.Place.ENDER_CHEST);
            if (withThisPlayer && !inventory.containsKey(entry.getKey()) && !enderChest.containsKey(entry.getKey())
                    && LimitsConfig.INFUSION_AUTO_RELEASE.get()) {
                DevilFruitLimits.LOGGER.info("Infused weapon #{} ({}) is no longer with {}; its copy is free again.",
                        entry.getKey().toString().substring(0, 8), record.fruit, name);
                it.remove();
                changed = true;
            }
        }
        // The method never saves; it only returns whether the books changed, leaving the save to
        // the caller.
        changed |= recordFromFile(data, inventory, FruitUsersData.WeaponRecord.Place.PLAYER, player, "with " + name);
        changed |= recordFromFile(data, enderChest, FruitUsersData.WeaponRecord.Place.ENDER_CHEST, player,
                "in " + name + "'s ender chest");
        return changed;
    }

    /**
     * Records the weapons found in a player file: unknown ones are added, and records
     * with no known place or already with this player are placed here. Returns whether
     * a record was added or placed anew.
     */
    private static boolean recordFromFile(FruitUsersData data, Map<UUID, ResourceLocation> found,
                                          FruitUsersData.WeaponRecord.Place place, UUID player, String label) {
        boolean changed = false;
        for (Map.Entry<UUID, ResourceLocation> weapon : found.entrySet()) {
            // Expired and revoked ids are skipped so that reading an old player file cannot bring
            // them back into the count.
            if (data.expiredWeapons().containsKey(weapon.getKey()) || data.revokedWeapons().containsKey(weapon.getKey())) {
                continue; // Never revive an expired or revoked weapon
            }
            FruitUsersData.WeaponRecord record = data.weapons().get(weapon.getKey());
            if (record == null) {
                record = new FruitUsersData.WeaponRecord(weapon.getValue(), label);
                data.weapons().put(weapon.getKey(), record);
                changed = true;
            }
            // A record the books put in another known place, such as the ground, keeps that place.
            // Only UNKNOWN places and records already with this player are updated.
            if (record.place == FruitUsersData.WeaponRecord.Place.UNKNOWN || player.equals(record.owner)) {
                changed |= record.place != place || !label.equals(record.holder);
                record.place = place;
                record.owner = player;
                record.holder = label;
            }
        }
        return changed;
    }

    /** Judge one serialized item: its own copy, then everything nested in it. */
    private static void walkItem(CompoundTag item, boolean assignIds, @Nullable Judge judge,
                                 BiConsumer<UUID, ResourceLocation> out,
                                 @Nullable Outcome outcome) {
        // The tag compound is put back into the item after an id is assigned, so the new id is
        // stored in the serialized item.
        CompoundTag tag = item.m_128469_("tag");
        ResourceLocation fruit = infusedFruit(tag);
        if (fruit != null) {
            UUID id = weaponId(tag);
            if (id == null && assignIds) {
                id = ensureId(tag);
                item.m_128365_("tag", tag);
            }
            // Without an id or a judge, the copy is treated as KEEP. Without an id it is also not
            // reported to out, though its nested contents are still walked.
            Fate fate = id == null || judge == null ? Fate.KEEP : judge.fate(tag, id, fruit);
            if (fate == Fate.CRUMBLE) {
                // The fruit is released through a stack built from the serialized item, and then
                // Count is set to 0 in that serialized item.
                ItemStack stored = ItemStack.m_41712_(item);
                Component name = stored.m_41786_().m_6881_();
                InfusionBridge.releaseFruit(stored, "Infused weapon crumbled from disuse");
                item.m_128344_("Count", (byte) 0);
                if (outcome != null) {
                    outcome.happened(tag, id, fruit, name, fate);
                }
                return; // Whatever was nested in it is gone with it
            }
            if (fate == Fate.REVOKED || fate == Fate.EXTRA || fate == Fate.TAKEN) {
                Component name = ItemStack.m_41712_(item).m_41786_().m_6881_();
                if (outcome != null) {
                    outcome.happened(tag, id, fruit, name, fate);
                }
                return; // Nothing nested in it is counted either
            }
            if (id != null) {
                out.accept(id, fruit);
            }
        }
        walkNested(tag, assignIds, judge, out, outcome);
    }

    /** Walk NBT for serialized item stacks (compounds with {@code id} and {@code Count}), at any depth. */
    private static void walkNested(Tag nbt, boolean assignIds, @Nullable Judge judge,
                                   BiConsumer<UUID, ResourceLocation> out,
                                   @Nullable Outcome outcome) {
        // Compound keys are copied before the loop so that writes made into compounds during the
        // walk do not disturb the iteration. An item-shaped child goes to walkItem, which walks
        // its tag itself, so it is never walked twice.
        if (nbt instanceof CompoundTag compound) {
            for (String key : new ArrayList<>(compound.m_128431_())) {
                Tag child = compound.m_128423_(key);
                if (child instanceof CompoundTag childCompound && looksLikeItem(childCompound)) {
                    walkItem(childCompound, assignIds, judge, out, outcome);
                } else if (child != null) {
                    walkNested(child, assignIds, judge, out, outcome);
                }
            }
        } else if (nbt instanceof ListTag list) {
            for (Tag child : list) {
                if (child instanceof CompoundTag childCompound && looksLikeItem(childCompound)) {
                    walkItem(childCompound, assignIds, judge, out, outcome);
                } else {
                    walkNested(child, assignIds, judge, out, outcome);
                }
            }
        }
    }

    /** True for a compound shaped like a serialized ItemStack (string id, numeric Count). */
    private static boolean looksLikeItem(CompoundTag compound) {
        // A compound must have both keys with the tested types; a partial match is walked as plain
        // NBT instead.
        return compound.m_128425_("id", 8) && compound.m_128425_("Count", 99);
    }
}
