/*
 * Tracks every infused weapon in the FruitUsersData weapon map so that each one counts as one copy
 * of its fruit. The first time a weapon is seen, a random UUID is stamped into its tag. tick()
 * gathers ids from online players' slots, cursors and open containers through see(), which walks
 * every nested item node and calls sighting() to refresh each record's place, owner and
 * timestamps. verify() then checks each record against where it was last seen, and expireUnused()
 * moves weapons left unused too long onto an expired list, whose ids make a weapon crumble the
 * next time it is met. checkPlayerFile() reconciles records against saved player data, and
 * onInfused() and onInfusionWiped() add or drop records as infusions happen.
 */
package com.jallavex.compat;

import com.jallavex.DevilFruitLimits;
import com.jallavex.config.LimitsConfig;
import com.jallavex.data.FruitUsersData;
import com.jallavex.limits.FruitLimits;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.entity.item.ItemEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.INBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.RegistryKey;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.ModList;

/**
 * Keeps each infused weapon identifiable so it occupies exactly one logical fruit copy.
 *
 * <p>A weapon can be held by a player, an ender chest, a container or lie on the
 * ground. When a ground item's position is not loaded, ownership is not lost.
 */
public final class ZitoenCompat {

    /**
     * Mod id checked against the mod list; while no mod with this id is loaded, every gate below
     * is false.
     */
    public static final String MODID = "zitoenpiece";

    /** Stamped onto every counted infused weapon so it can be identified anywhere. */
    private static final String WEAPON_ID = "jallavexWeaponId";
    /** Tag under which ZitoenPiece stores the infusion. */
    private static final String INFUSION_TAG = "ZitoenInfusion";
    /**
     * Key of the fruit id string, read both from the infusion tag and from any Forge capability
     * compound.
     */
    private static final String INFUSED_FRUIT = "InfusedFruit";
    /**
     * One day in milliseconds, the unit for the unused-weapon limit and for the 180-day retention
     * of expired ids.
     */
    private static final long DAY_MILLIS = 86_400_000L;

    /**
     * Null until isInstalled() first runs; after that it holds the cached answer for the rest of
     * the run.
     */
    private static Boolean installed;

    private ZitoenCompat() {
    }

    public static boolean isInstalled() {
        if (installed == null) {
            installed = ModList.get().isLoaded(MODID);
        }
        return installed;
    }

    /** True when reconciliation should run: mod present, config gate on. */
    public static boolean isActive() {
        return isInstalled() && LimitsConfig.ZITOEN_COMPAT.get();
    }

    /** Resolved with {@link #isActive} so every consumer can call one test. */
    public static boolean countsWeapons() {
        return isActive() && LimitsConfig.ZITOEN_COUNT_WEAPONS.get();
    }

    /**
     * Like countsWeapons(), this is false whenever compatibility is inactive, whatever the config
     * says.
     */
    public static boolean blocksInfusion() {
        return isActive() && LimitsConfig.ZITOEN_BLOCK_INFUSION.get();
    }

    // ---- Queries ---------------------------------------------------------

    public static java.util.Map<ResourceLocation, Integer> weaponUsers(MinecraftServer server) {
        // Tallies records per fruit, so records holding fruits A, A and B give {A=2, B=1}; expired
        // weapons are gone from weapons() and no longer count.
        java.util.Map<ResourceLocation, Integer> users = new java.util.HashMap<>();
        if (countsWeapons()) {
            FruitUsersData.get(server).weapons().values()
                    .forEach(weapon -> users.merge(weapon.fruit, 1, Integer::sum));
        }
        return users;
    }

    /**
     * True only when the stack carries a weapon id whose record names the same fruit; an unstamped
     * stack or a record for another fruit gives false.
     */
    public static boolean isRecordedWith(MinecraftServer server, ItemStack stack, ResourceLocation fruit) {
        UUID id = weaponId(stack.func_77978_p());
        FruitUsersData.WeaponRecord record = id == null
                ? null
                : FruitUsersData.get(server).weapons().get(id);
        return record != null && record.fruit.equals(fruit);
    }

    /**
     * Where an inspected item lives. Player and ender chest locations carry the
     * owner's id; ground locations carry the item entity's id.
     */
    public static final class Location {

        final FruitUsersData.WeaponRecord.Place place;
        /**
         * Player's UUID for player and ender chest places, the item entity's UUID for ground
         * places, and null otherwise.
         */
        final UUID owner;
        final ResourceLocation dimension;
        final BlockPos pos;
        /**
         * Whether pos is the container block itself; it picks the 2- or 8-block search radius in
         * isStillThere().
         */
        final boolean exactPos;
        /**
         * Readable holder text, copied into record.holder and shown in logs and notices.
         */
        final String label;

        private Location(FruitUsersData.WeaponRecord.Place place, @Nullable UUID owner,
                         @Nullable World world, @Nullable BlockPos pos, boolean exactPos, String label) {
            this.place = place;
            this.owner = owner;
            this.dimension = world == null ? null : world.func_234923_W_().func_240901_a_();
            this.pos = pos == null ? null : pos.func_185334_h();
            this.exactPos = exactPos;
            this.label = label;
        }

        public static Location player(ServerPlayerEntity player) {
            return new Location(FruitUsersData.WeaponRecord.Place.PLAYER, player.func_110124_au(),
                    null, null, false, "with " + player.func_146103_bH().getName());
        }

        public static Location enderChest(ServerPlayerEntity player) {
            return new Location(FruitUsersData.WeaponRecord.Place.ENDER_CHEST, player.func_110124_au(),
                    null, null, false, "in " + player.func_146103_bH().getName() + "'s ender chest");
        }

        /** Exact positions are later searched within a small radius, inexact ones within a wider one. */
        public static Location container(World world, BlockPos pos, boolean exactPos) {
            return new Location(FruitUsersData.WeaponRecord.Place.CONTAINER, null,
                    world, pos, exactPos, "in a container at "
                            + pos.func_177958_n() + " " + pos.func_177956_o() + " " + pos.func_177952_p());
        }

        public static Location ground(ItemEntity entity) {
            // The entity's own UUID goes into owner so expireUnused() and isStillThere() can look
            // the entity up again.
            BlockPos pos = entity.func_233580_cy_();
            return new Location(FruitUsersData.WeaponRecord.Place.GROUND, entity.func_110124_au(),
                    entity.field_70170_p, pos, false, "on the ground at "
                    + pos.func_177958_n() + " " + pos.func_177956_o() + " " + pos.func_177952_p());
        }

        /**
         * isStillThere() answers null for UNKNOWN places, so such a record is never freed by
         * verification.
         */
        public static Location unknown(String label) {
            return new Location(FruitUsersData.WeaponRecord.Place.UNKNOWN, null,
                    null, null, false, label);
        }
    }

    /**
     * Inspects one item stack and all item nodes inside it, assigning weapon
     * ids where missing. Only item nodes get ids stamped.
     */
    public static Set<UUID> see(MinecraftServer server, ItemStack stack, Location location) {
        // Holds the id of every counted weapon found, stack first and nested ones after; it stays
        // empty when counting is off, the stack is empty or the stack itself crumbles.
        Set<UUID> found = new HashSet<>();
        if (!countsWeapons() || stack.func_190926_b()) {
            return found;
        }
        // Live map from expired id to expiry time; an entry is removed as soon as its weapon
        // crumbles.
        java.util.Map<UUID, Long> expired = FruitUsersData.get(server).expiredWeapons();

        // The stack itself.
        ResourceLocation fruit = ZitoenBridge.infusedFruit(stack);
        if (fruit != null) {
            UUID id = weaponId(stack.func_77978_p());
            if (id != null && expired.containsKey(id)) {
                // This weapon already expired from disuse; it crumbles now
                // that it is seen again.
                ITextComponent name = stack.func_200301_q().func_230532_e_();
                // The name is taken before release so the notice can show it; setting the count to
                // zero then takes the weapon out of play, and its contents are not walked.
                ZitoenBridge.releaseFruit(stack, "Crumbled from disuse");
                stack.func_190920_e(0);
                expired.remove(id);
                tellCrumbled(server, location, name, fruit);
                FruitUsersData.saveNow(server);
                return found;
            }
            // An unstamped infused stack gets a fresh random UUID in its tag, created if needed,
            // so later inspections find the same record.
            if (id == null) {
                id = UUID.randomUUID();
                stack.func_196082_o().func_186854_a(WEAPON_ID, id);
            }
            sighting(server, id, fruit, location);
            found.add(id);
        }

        // Anything nested inside it.
        if (stack.func_77978_p() != null) {
            // Nested items are walked with id assignment on and with the expired ids, so stored
            // weapons get stamped or crumble in place; each live one is recorded at this same
            // location.
            walkNested(stack.func_77978_p(), true, expired.keySet(),
                    (nestedId, nestedFruit) -> {
                        sighting(server, nestedId, nestedFruit, location);
                        found.add(nestedId);
                    },
                    (nestedId, nestedFruit, weaponName) -> {
                        expired.remove(nestedId);
                        tellCrumbled(server, location, weaponName, nestedFruit);
                        FruitUsersData.saveNow(server);
                    });
        }
        return found;
    }

    /** Notice on the way out of play; the copy is already free at this point. */
    private static void tellCrumbled(MinecraftServer server, Location location, ITextComponent weapon,
                                     ResourceLocation fruit) {
        // Only an online owner of a PLAYER or ENDER_CHEST location gets a chat notice; every other
        // case is only logged.
        ServerPlayerEntity player = location.owner == null
                ? null
                : server.func_184103_al().func_177451_a(location.owner);
        if (player != null && (location.place == FruitUsersData.WeaponRecord.Place.PLAYER
                || location.place == FruitUsersData.WeaponRecord.Place.ENDER_CHEST)) {
            player.func_145747_a(
                    new StringTextComponent("")
                            .func_230529_a_(weapon.func_230532_e_().func_240699_a_(TextFormatting.AQUA))
                            .func_230529_a_(new StringTextComponent(" crumbled to dust after lying unused for too long. The "
                                    + FruitLimits.fruitName(fruit) + " inside is free again.")
                                    .func_240701_a_(TextFormatting.DARK_RED, TextFormatting.ITALIC)),
                    net.minecraft.util.Util.field_240973_b_);
        }
        DevilFruitLimits.LOGGER.info("Expired infused weapon ({}) crumbled {}.", fruit, location.label);
    }

    private static void sighting(MinecraftServer server, UUID id, ResourceLocation fruit, Location location) {
        FruitUsersData data = FruitUsersData.get(server);
        FruitUsersData.WeaponRecord record = data.weapons().get(id);
        // A record holding another fruit is replaced by a fresh one, since the id now carries a
        // different infusion.
        boolean added = record == null || !record.fruit.equals(fruit);
        if (added) {
            record = new FruitUsersData.WeaponRecord(fruit, location.label);
            data.weapons().put(id, record);
        }
        // Compared before the fields are overwritten: a new record or a change of place, owner or
        // position forces an immediate save, while a plain refresh only marks the data changed.
        boolean moved = record.place != location.place
                || !java.util.Objects.equals(record.owner, location.owner)
                || !java.util.Objects.equals(record.pos, location.pos);
        record.holder = location.label;
        // verify() frees a record only when this timestamp is older than its missingSince.
        record.lastSeen = System.currentTimeMillis();
        record.missingSince = 0L; // seen => not gone
        record.place = location.place;
        record.owner = location.owner;
        record.dimension = location.dimension;
        record.pos = location.pos;
        record.exactPos = location.exactPos;
        data.func_76185_a();
        if (added || moved) {
            FruitUsersData.saveNow(server);
        }
    }

    /** Called when ZitoenPiece infuses a weapon. */
    public static void onInfused(ItemStack stack, ResourceLocation fruit, @Nullable ServerPlayerEntity player) {
        MinecraftServer server = net.minecraftforge.fml.server.ServerLifecycleHooks.getCurrentServer();
        // Without a running server, or with counting off, the infusion is not recorded at all.
        if (server == null || !countsWeapons()) {
            return;
        }
        boolean inInventory = false;
        if (player != null) {
            for (int i = 0; i < player.field_71071_by.func_70302_i_(); i++) {
                // Identity comparison: only this exact stack object in one of the player's slots
                // counts, not an equal copy.
                if (player.field_71071_by.func_70301_a(i) == stack) {
                    inInventory = true;
                }
            }
        }
        UUID id = weaponId(stack.func_77978_p());
        if (id == null) {
            id = UUID.randomUUID();
            stack.func_196082_o().func_186854_a(WEAPON_ID, id);
        }
        // A stack outside the player's inventory stays UNKNOWN, labelled "just infused", until a
        // later sighting places it.
        sighting(server, id, fruit, inInventory
                ? Location.player(player)
                : Location.unknown("just infused"));
    }

    /**
     * ZitoenPiece wiped the infusion. The weapon id goes with it, so the stale
     * record and its count are erased in the same moment rather than waiting
     * for verification to notice and spend a grace period.
     */
    public static void onInfusionWiped(ItemStack stack) {
        MinecraftServer server = net.minecraftforge.fml.server.ServerLifecycleHooks.getCurrentServer();
        // The id is read from the stack, so it must still be present when this is called; a save
        // follows only if a record was actually removed.
        UUID id = weaponId(stack.func_77978_p());
        if (server != null && id != null
                && FruitUsersData.get(server).weapons().remove(id) != null) {
            FruitUsersData.saveNow(server);
        }
    }

    // ---- Periodic reconciliation -----------------------------------------

    /** Sees online players' inventories, then verifies records and expires unused weapons. */
    public static void tick(MinecraftServer server) {
        if (!countsWeapons()) {
            return;
        }
        // Each online player's carried ids are gathered first because verify() relies on this
        // tick's picture of every inventory; expiry runs last, on the records that verification
        // kept.
        java.util.Map<UUID, Set<UUID>> carried = new HashMap<>();
        for (ServerPlayerEntity player : server.func_184103_al().func_181057_v()) {
            carried.put(player.func_110124_au(), seePlayer(server, player));
        }
        verify(server, carried);
        expireUnused(server);
    }

    /** Everything one player holds, including whatever lies on the cursor. */
    private static Set<UUID> seePlayer(MinecraftServer server, ServerPlayerEntity player) {
        Set<UUID> found = new HashSet<>();
        Location withPlayer = Location.player(player);
        for (int i = 0; i < player.field_71071_by.func_70302_i_(); i++) {
            found.addAll(see(server, player.field_71071_by.func_70301_a(i), withPlayer));
        }
        // The cursor stack is included so a weapon held by the mouse is not taken as missing.
        found.addAll(see(server, player.field_71071_by.func_70445_o(), withPlayer));
        // Carrying a weapon counts as use. Left in a container, a weapon ages.
        long now = System.currentTimeMillis();
        java.util.Map<UUID, FruitUsersData.WeaponRecord> weapons = FruitUsersData.get(server).weapons();
        // Only weapons in the player's own slots and cursor get lastUsed refreshed; ids from an
        // open container are added later and keep aging.
        for (UUID id : found) {
            FruitUsersData.WeaponRecord record = weapons.get(id);
            if (record != null) {
                record.lastUsed = now;
            }
        }
        // Slots of an open container are attributed to the container, not the player.
        if (player.field_71070_bA != player.field_71069_bz) {
            found.addAll(seeContainerSlots(server, player));
        }
        return found;
    }

    /**
     * Walks the open container one slot at a time instead of asking whether it
     * contains anything, because the answer to the weaker question also holds
     * for every item in the player's own bag.
     */
    public static Set<UUID> seeContainerSlots(MinecraftServer server, ServerPlayerEntity player) {
        Set<UUID> found = new HashSet<>();
        for (net.minecraft.inventory.container.Slot slot : player.field_71070_bA.field_75151_b) {
            // Slots backed by the player's own inventory are skipped, since seePlayer() already
            // records those as held by the player.
            if (slot.field_75224_c == player.field_71071_by) {
                continue;
            }
            Location location;
            // Ender chest slots go to the player's ender chest, and block entity slots to their
            // block with an exact position.
            if (slot.field_75224_c == player.func_71005_bN()) {
                location = Location.enderChest(player);
            } else if (slot.field_75224_c instanceof TileEntity) {
                location = Location.container(player.field_70170_p,
                        ((TileEntity) slot.field_75224_c).func_174877_v(), true);
            } else {
                // Non-block inventories such as backpacks are placed, inexactly,
                // at the player's position.
                location = Location.container(player.field_70170_p,
                        player.func_233580_cy_(), false);
            }
            found.addAll(see(server, slot.func_75211_c(), location));
        }
        return found;
    }

    /**
     * Checks that each recorded weapon is still where it was last seen, and
     * frees its copy once it has been missing past the grace period.
     */
    private static void verify(MinecraftServer server, java.util.Map<UUID, Set<UUID>> carried) {
        FruitUsersData data = FruitUsersData.get(server);
        long now = System.currentTimeMillis();
        // The grace setting is in seconds, so 300 becomes 300,000 ms.
        long grace = LimitsConfig.ZITOEN_MISSING_GRACE.get() * 1000L;
        boolean autoRelease = LimitsConfig.ZITOEN_AUTO_RELEASE.get();
        boolean changed = false;

        Iterator<Map.Entry<UUID, FruitUsersData.WeaponRecord>> it = data.weapons().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, FruitUsersData.WeaponRecord> entry = it.next();
            FruitUsersData.WeaponRecord record = entry.getValue();
            // Null means the holder can't be checked now, such as an offline player or an unloaded
            // position, and is treated like presence, so the absence timer restarts.
            Boolean present = isStillThere(server, entry.getKey(), record, carried);
            if (present == null || present) {
                record.missingSince = 0L; // unknown or actually here
                continue;
            }
            // Release needs at least two checks: the first absence only stamps missingSince. A
            // weapon absent since 10,000 ms with a 300,000 ms grace is freed no earlier than
            // 310,000 ms.
            if (record.missingSince == 0L) {
                record.missingSince = now; // first sighting of the absence
                continue;
            }
            // A sighting since the weapon vanished means it exists somewhere.
            if (autoRelease && now - record.missingSince >= grace
                    && record.lastSeen < record.missingSince) {
                DevilFruitLimits.LOGGER.info(
                        "Infused weapon #{} ({}) is gone from {}; its copy is free again.",
                        entry.getKey().toString().substring(0, 8), record.fruit, record.holder);
                // Removing through the iterator keeps the walk over the map valid.
                it.remove();
                changed = true;
            }
        }
        if (changed) {
            FruitUsersData.saveNow(server);
        }
    }

    /**
     * Weapons left unused past the configured number of days free their copy
     * at once and go on an expired list; such a weapon crumbles to dust
     * whenever it is next seen.
     */
    private static void expireUnused(MinecraftServer server) {
        int days = LimitsConfig.ZITOEN_UNUSED_DAYS.get();
        // Zero or less turns expiry off, including the 180-day clean-up of expired ids.
        if (days <= 0) {
            return;
        }
        FruitUsersData data = FruitUsersData.get(server);
        long now = System.currentTimeMillis();
        // With 30 days this is 2,592,000,000 ms; a record exactly that old survives, and only
        // older ones expire.
        long maxUnused = days * DAY_MILLIS;
        boolean changed = false;
        Iterator<Map.Entry<UUID, FruitUsersData.WeaponRecord>> it = data.weapons().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, FruitUsersData.WeaponRecord> entry = it.next();
            FruitUsersData.WeaponRecord record = entry.getValue();
            if (now - record.lastUsed <= maxUnused) {
                continue;
            }
            DevilFruitLimits.LOGGER.info(
                    "Infused weapon #{} ({}) was not used for {} days; its copy is free and it will crumble.",
                    entry.getKey().toString().substring(0, 8), record.fruit, days);
            it.remove();
            // The expiry time lets the entry be dropped after 180 days; until then any sighting of
            // this id crumbles the weapon.
            data.expiredWeapons().put(entry.getKey(), now);
            changed = true;

            // A weapon on the ground in a loaded chunk can be crumbled right away.
            if (record.place == FruitUsersData.WeaponRecord.Place.GROUND) {
                ServerWorld world = world(server, record.dimension);
                // For ground records, owner holds the item entity's UUID, and the entity is looked
                // up only when its dimension resolves and its position is loaded.
                net.minecraft.entity.Entity entity =
                        world != null && record.pos != null && world.func_175667_e(record.pos)
                                ? world.func_217461_a(record.owner)
                                : null;
                if (entity instanceof ItemEntity && entity.func_70089_S()) {
                    // see() finds the id on the expired list and crumbles the weapon; the entity
                    // is removed only if its whole stack ended up empty, which is not so when the
                    // weapon was nested inside another item.
                    see(server, ((ItemEntity) entity).func_92059_d(), Location.ground((ItemEntity) entity));
                    if (((ItemEntity) entity).func_92059_d().func_190926_b()) {
                        entity.func_70106_y();
                    }
                }
            }
        }
        // Expired entries are dropped after 180 days.
        changed |= data.expiredWeapons().values()
                .removeIf(time -> now - time > 180L * DAY_MILLIS);
        if (changed) {
            FruitUsersData.saveNow(server);
        }
    }

    /**
     * @return true/false when determinable, {@code null} when the holder isn't
     *         here — an absent player says nothing about their items.
     */
    @Nullable
    private static Boolean isStillThere(MinecraftServer server, UUID id, FruitUsersData.WeaponRecord record,
                                        java.util.Map<UUID, Set<UUID>> carried) {
        switch (record.place) {
            case PLAYER: {
                Set<UUID> ids = carried.get(record.owner);
                // The keys of carried are exactly the players online this tick, so a missing key
                // means the owner is offline and the answer is unknown.
                return ids == null ? null : ids.contains(id);
            }
            case ENDER_CHEST: {
                ServerPlayerEntity player = server.func_184103_al().func_177451_a(record.owner);
                // The ender chest is read directly from the online player, since seePlayer()
                // covers it only while it is open.
                return player == null ? null : inventoryContains(player.func_71005_bN(), id);
            }
            case CONTAINER: {
                ServerWorld world = world(server, record.dimension);
                if (world == null || record.pos == null || !world.func_175667_e(record.pos)) {
                    return null;
                }
                // Exact positions search 2 blocks around the block; inexact ones, placed at a
                // player's position, search 8.
                return containersNearContain(world, record.pos, record.exactPos ? 2 : 8, id);
            }
            case GROUND: {
                ServerWorld world = world(server, record.dimension);
                if (world == null || record.pos == null || !world.func_175667_e(record.pos)) {
                    return null;
                }
                net.minecraft.entity.Entity entity = world.func_217461_a(record.owner);
                // The entity must be a living item entity holding the id on its stack or nested
                // inside it.
                return entity instanceof ItemEntity && entity.func_70089_S()
                        && stackContains(((ItemEntity) entity).func_92059_d(), id);
            }
            default:
                // UNKNOWN records give null here, so verification never frees them.
                return null;
        }
    }

    private static boolean containersNearContain(ServerWorld world, BlockPos center, int radius, UUID id) {
        // Only chunks touched by the cube of side 2·radius+1 are scanned; a center x of 15 with
        // radius 2 spans x 13 to 17, which is chunks 0 and 1.
        int minChunkX = (center.func_177958_n() - radius) >> 4;
        int maxChunkX = (center.func_177958_n() + radius) >> 4;
        int minChunkZ = (center.func_177952_p() - radius) >> 4;
        int maxChunkZ = (center.func_177952_p() + radius) >> 4;
        // radius² × 3 is the squared corner diagonal of the cube (12 for radius 2, 192 for radius
        // 8), so block entities out to the cube's corners pass.
        double maxDistance = (double) radius * radius * 3;
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                // Unloaded chunks are skipped, never loaded, so their block entities go unchecked.
                if (!world.func_217354_b(cx, cz)) {
                    continue;
                }
                net.minecraft.world.chunk.Chunk chunk = world.func_212866_a_(cx, cz);
                for (TileEntity tile : chunk.func_177434_r().values()) {
                    if (tile.func_174877_v().func_177951_i(center) <= maxDistance
                            && tileContains(tile, id)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean tileContains(TileEntity tile, UUID id) {
        // Plain inventories are read directly; other block entities are checked through the item
        // handler capability if they expose one, and give false otherwise.
        if (tile instanceof net.minecraft.inventory.IInventory) {
            return inventoryContains((net.minecraft.inventory.IInventory) tile, id);
        }
        net.minecraftforge.items.IItemHandler handler = tile.getCapability(
                net.minecraftforge.items.CapabilityItemHandler.ITEM_HANDLER_CAPABILITY).orElse(null);
        if (handler != null) {
            for (int i = 0; i < handler.getSlots(); i++) {
                if (stackContains(handler.getStackInSlot(i), id)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean inventoryContains(net.minecraft.inventory.IInventory inventory, UUID id) {
        for (int i = 0; i < inventory.func_70302_i_(); i++) {
            if (stackContains(inventory.func_70301_a(i), id)) {
                return true;
            }
        }
        return false;
    }

    private static boolean stackContains(ItemStack stack, UUID id) {
        // A stack that is empty or has no tag never contains a weapon.
        if (stack.func_190926_b() || stack.func_77978_p() == null) {
            return false;
        }
        if (id.equals(weaponId(stack.func_77978_p()))) {
            return true;
        }
        Set<UUID> nested = new HashSet<>();
        // A read-only walk: nothing is stamped or crumbled, and every nested id is collected
        // before the membership test.
        walkNested(stack.func_77978_p(), false, null, (nestedId, fruit) -> nested.add(nestedId), null);
        return nested.contains(id);
    }

    @Nullable
    private static ServerWorld world(MinecraftServer server, @Nullable ResourceLocation dimension) {
        // A null dimension gives null, which callers treat as an unknown location.
        return dimension == null
                ? null
                : server.func_71218_a(RegistryKey.func_240903_a_(net.minecraft.util.registry.Registry.field_239699_ae_, dimension));
    }

    // ---- Offline storage files -------------------------------------------

    /**
     * Reconciles weapon records with a player's saved file, including items
     * nested inside stored items. Returns whether anything changed.
     */
    public static boolean checkPlayerFile(MinecraftServer server, UUID player, CompoundNBT playerNbt, String name) {
        if (!countsWeapons()) {
            return false;
        }
        FruitUsersData data = FruitUsersData.get(server);
        java.util.Map<UUID, ResourceLocation> inventory = new HashMap<>();
        java.util.Map<UUID, ResourceLocation> enderChest = new HashMap<>();
        // Both lists are walked without assigning ids or crumbling, so only weapons already
        // stamped are found in the file.
        walkItemList(playerNbt.func_150295_c("Inventory", 10), inventory::put);
        walkItemList(playerNbt.func_150295_c("EnderItems", 10), enderChest::put);
        boolean changed = false;
        Iterator<Map.Entry<UUID, FruitUsersData.WeaponRecord>> it = data.weapons().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, FruitUsersData.WeaponRecord> entry = it.next();
            FruitUsersData.WeaponRecord record = entry.getValue();
            // Only this player's PLAYER and ENDER_CHEST records are candidates, and they are freed
            // only when neither list holds their id and auto-release is on.
            boolean withThisPlayer = player.equals(record.owner)
                    && (record.place == FruitUsersData.WeaponRecord.Place.PLAYER
                    || record.place == FruitUsersData.WeaponRecord.Place.ENDER_CHEST);
            if (!withThisPlayer || inventory.containsKey(entry.getKey())
                    || enderChest.containsKey(entry.getKey())
                    || !LimitsConfig.ZITOEN_AUTO_RELEASE.get()) {
                continue;
            }
            DevilFruitLimits.LOGGER.info(
                    "Infused weapon #{} ({}) is no longer with {}; its copy is free again.",
                    entry.getKey().toString().substring(0, 8), record.fruit, name);
            it.remove();
            changed = true;
        }
        // Weapons found in the file are recorded if new and attributed to this player.
        changed |= recordFromFile(data, inventory, FruitUsersData.WeaponRecord.Place.PLAYER, player, "with " + name);
        changed |= recordFromFile(data, enderChest, FruitUsersData.WeaponRecord.Place.ENDER_CHEST, player,
                "in " + name + "'s ender chest");
        return changed;
    }

    private static boolean recordFromFile(FruitUsersData data, java.util.Map<UUID, ResourceLocation> found,
                                          FruitUsersData.WeaponRecord.Place place, UUID player, String label) {
        boolean changed = false;
        for (java.util.Map.Entry<UUID, ResourceLocation> weapon : found.entrySet()) {
            // The check runs before any record is created, so an expired id never gets a new
            // record.
            if (data.expiredWeapons().containsKey(weapon.getKey())) {
                continue; // expired; a stale file must not bring it back
            }
            FruitUsersData.WeaponRecord record = data.weapons().get(weapon.getKey());
            // An id seen for the first time gets a new record and counts as a change.
            if (record == null) {
                record = new FruitUsersData.WeaponRecord(weapon.getValue(), label);
                data.weapons().put(weapon.getKey(), record);
                changed = true;
            }
            // A weapon already recorded with someone else keeps its holder.
            if (record.place != FruitUsersData.WeaponRecord.Place.UNKNOWN
                    && !player.equals(record.owner)) {
                continue;
            }
            // A change is reported only when the place or holder label differs; the owner is set
            // in any case.
            changed |= record.place != place || !label.equals(record.holder);
            record.place = place;
            record.owner = player;
            record.holder = label;
        }
        return changed;
    }

    /**
     * Records whose holder is a bare player name are upgraded to player
     * records when that profile is in this server's cache.
     */
    public static void upgradeOldRecords(MinecraftServer server) {
        for (FruitUsersData.WeaponRecord record : FruitUsersData.get(server).weapons().values()) {
            // Only UNKNOWN records whose holder has no space are tried, so labels such as "with
            // Name" or "just infused" are skipped.
            if (record.place != FruitUsersData.WeaponRecord.Place.UNKNOWN
                    || record.holder == null || record.holder.contains(" ")) {
                continue;
            }
            // Names missing from the server's profile cache leave the record unchanged.
            com.mojang.authlib.GameProfile profile = server.func_152358_ax().func_152655_a(record.holder);
            if (profile != null) {
                record.place = FruitUsersData.WeaponRecord.Place.PLAYER;
                record.owner = profile.getId();
                record.holder = "with " + profile.getName();
            }
        }
    }

    // ---- Recursive discovery ----------------------------------------------

    @Nullable
    private static UUID weaponId(@Nullable CompoundNBT tag) {
        // Null when there is no tag or it has no UUID under the weapon id key.
        return tag == null || !tag.func_186855_b(WEAPON_ID) ? null : tag.func_186857_a(WEAPON_ID);
    }

    /** Told when an expired weapon found in stored item data crumbles. */
    private interface CrumbleListener {
        void crumbled(UUID id, ResourceLocation fruit, ITextComponent weaponName);
    }

    private static void walkItemList(ListNBT items, BiConsumer<UUID, ResourceLocation> out) {
        for (int i = 0; i < items.size(); i++) {
            // No expired set is passed, so a file walk never crumbles anything.
            walkItem(items.func_150305_b(i), false, null, out, null);
        }
    }

    /** Visits one stored stack and only that item's nested inventories. */
    private static void walkItem(CompoundNBT item, boolean assignIds, @Nullable Set<UUID> expired,
                                 BiConsumer<UUID, ResourceLocation> out,
                                 @Nullable CrumbleListener crumbled) {
        ResourceLocation fruit = infusedFruitInItemNbt(item);
        // When the item has no tag this compound may be a fresh, detached one, which is why a
        // newly stamped id is put back into the item below.
        CompoundNBT tag = item.func_74775_l("tag");
        if (fruit != null) {
            UUID id = weaponId(tag);
            if (id != null && expired != null && expired.contains(id)) {
                // The stored item is rebuilt as a stack only to take its display name and release
                // its fruit.
                ItemStack stored = ItemStack.func_199557_a(item);
                ITextComponent name = stored.func_200301_q().func_230532_e_();
                ZitoenBridge.releaseFruit(stored, "Crumbled from disuse");
                // Zero the count in place: the enclosing container may hold
                // other items and is left untouched.
                item.func_74774_a("Count", (byte) 0);
                if (crumbled != null) {
                    crumbled.crumbled(id, fruit, name);
                }
                // Returning here skips the crumbled weapon's own nested contents.
                return;
            }
            if (id == null && assignIds) {
                id = UUID.randomUUID();
                tag.func_186854_a(WEAPON_ID, id);
                item.func_218657_a("tag", tag);
            }
            if (id != null) {
                // In a read-only walk, unstamped weapons have no id and are never reported.
                out.accept(id, fruit);
            }
        }
        // Contents are walked after the item itself, whether or not it is infused.
        walkNested(tag, assignIds, expired, out, crumbled);
    }

    /**
     * Recurses through tags and capability trees, routing every embedded item
     * node through {@link #walkItem}.
     */
    private static void walkNested(INBT nbt, boolean assignIds, @Nullable Set<UUID> expired,
                                   BiConsumer<UUID, ResourceLocation> out,
                                   @Nullable CrumbleListener crumbled) {
        // A compound child that looks like an item goes to walkItem(), which recurses on its own;
        // other compounds and lists are searched deeper, and every other tag type ends the branch.
        if (nbt instanceof CompoundNBT) {
            CompoundNBT compound = (CompoundNBT) nbt;
            for (String key : compound.func_150296_c()) {
                INBT child = compound.func_74781_a(key);
                if (child instanceof CompoundNBT && looksLikeItem((CompoundNBT) child)) {
                    walkItem((CompoundNBT) child, assignIds, expired, out, crumbled);
                } else {
                    walkNested(child, assignIds, expired, out, crumbled);
                }
            }
        } else if (nbt instanceof ListNBT) {
            for (INBT child : (ListNBT) nbt) {
                if (child instanceof CompoundNBT && looksLikeItem((CompoundNBT) child)) {
                    walkItem((CompoundNBT) child, assignIds, expired, out, crumbled);
                } else {
                    walkNested(child, assignIds, expired, out, crumbled);
                }
            }
        }
    }

    private static boolean looksLikeItem(CompoundNBT compound) {
        // An item node is a compound with both an id and a Count entry of the tag types checked
        // here.
        return compound.func_150297_b("id", 8) && compound.func_150297_b("Count", 99);
    }

    /**
     * Reads the infused fruit from the item's infusion tag or, failing that,
     * from the first Forge capability that stores one.
     */
    @Nullable
    private static ResourceLocation infusedFruitInItemNbt(CompoundNBT item) {
        // Missing compounds along this path read as empty, so the lookup needs no null checks, and
        // an item without the infusion tag goes on to the capability scan.
        String fruit = item.func_74775_l("tag").func_74775_l(INFUSION_TAG).func_74779_i(INFUSED_FRUIT);
        if (fruit.isEmpty()) {
            CompoundNBT caps = item.func_74775_l("ForgeCaps");
            // Capabilities are scanned in key iteration order, and the first compound holding a
            // fruit id string wins.
            for (String key : caps.func_150296_c()) {
                INBT cap = caps.func_74781_a(key);
                if (cap instanceof CompoundNBT && ((CompoundNBT) cap).func_150297_b(INFUSED_FRUIT, 8)) {
                    fruit = ((CompoundNBT) cap).func_74779_i(INFUSED_FRUIT);
                    break;
                }
            }
        }
        // The name is parsed into a resource location only when one was found; otherwise the item
        // is treated as not infused.
        return fruit.isEmpty() ? null : ResourceLocation.func_208304_a(fruit);
    }
}
