/*
 * Runs an end-to-end check of the weapon limits against the loaded Zitoen Piece and mineminenomi
 * code. Every failed expectation is collected as a message rather than aborting at the first. run
 * drives numbered scenarios in order, each on its own infusable fruit, and hands the chest,
 * offline-file and expiry scenarios to private helpers that append to the same failures list. Time
 * is moved forward by backdating timestamps in FruitUsersData weapon records, then calling
 * ZitoenCompat.tick and FruitLimits.recount. The cleanup in finally removes test users, the
 * written player file and all weapon records, then saves.
 */
package com.jallavex.compat;

import com.jallavex.DevilFruitLimits;
import com.jallavex.config.LimitsConfig;
import com.jallavex.data.FruitUsersData;
import com.jallavex.data.PlayerDataScanner;
import com.jallavex.limits.FruitLimits;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.Zitoen.zitoenpiece.blades.df.InfusedWeaponUtils;
import net.minecraft.entity.item.ItemEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.ListNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.ChestTileEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.storage.FolderName;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;

import xyz.pixelatedw.mineminenomi.data.world.OFPWWorldData;
import xyz.pixelatedw.mineminenomi.init.ModValues;
import xyz.pixelatedw.mineminenomi.items.AkumaNoMiItem;

/**
 * Live checks against the real Zitoen Piece jar: a capped fruit cannot be
 * infused, an infused weapon is counted even while nobody holds it and
 * freed when the infusion is removed, the player scan reads an infused
 * weapon out of an offline file, and weapons in chests, on the ground or
 * left unused are counted and freed as expected. Stops the server when done.
 */
public final class ZitoenSelfTest {

    private ZitoenSelfTest() {
    }

    /**
     * Needs at least six infusable fruits, because zoans.get(0) through get(5) are each used; with
     * fewer, the IndexOutOfBoundsException is caught below and reported as one failure.
     */
    public static void run(MinecraftServer server) {
        List<String> failures = new ArrayList<>();
        FruitUsersData data = FruitUsersData.get(server);
        List<UUID> fakes = new ArrayList<>();
        // The save's own weapon records, put back by the finally block.
        java.util.Map<UUID, FruitUsersData.WeaponRecord> weapons = new java.util.HashMap<>(data.weapons());
        // Declared outside the try so the finally block can delete it even when a later step
        // throws; it stays null if step 4 is never reached.
        File fakeFile = null;
        try {
            if (!ZitoenCompat.isActive()) {
                failures.add("compat not active although Zitoen Piece is loaded");
            }
            // The order of this filtered list decides which fruit each scenario gets, so index 0
            // is always the capped one and indexes 3 to 5 go to the helpers.
            List<AkumaNoMiItem> zoans = ModValues.DEVIL_FRUITS.stream()
                    .filter(InfusedWeaponUtils::canFruitBeInfused).collect(Collectors.toList());
            // Throws IllegalStateException when no registered item qualifies; the catch turns that
            // into a single failure.
            ItemStack weaponTemplate = findInfusableWeapon();
            // The same fake player is passed as infuser to every infusion in the run.
            FakePlayer infuser = FakePlayerFactory.getMinecraft(server.func_241755_D_());
            // Distinct fruits for every check so earlier steps can't pollute
            // the count the later ones inspect.
            ResourceLocation capped = zoans.get(0).getRegistryName();
            ResourceLocation open = zoans.get(1).getRegistryName();
            ResourceLocation offline = zoans.get(2).getRegistryName();
            DevilFruitLimits.LOGGER.info("[SELFTEST] {} infusable fruits, weapon {}",
                    zoans.size(), weaponTemplate.func_77973_b().getRegistryName());

            // 1. cap a fruit through our own counter
            for (int i = 0; i < LimitsConfig.limitFor(capped); i++) {
                // One random user per allowed copy: with a limit of 3, three users each get the
                // capped fruit, so the count meets the limit exactly and one more infusion must be
                // refused.
                UUID fake = UUID.randomUUID();
                fakes.add(fake);
                data.getOrCreate(fake, "ZSelfTest" + i).fruits.add(capped);
            }
            // Recount after editing user data directly, or FruitLimits would not yet see the cap
            // when the infusion is attempted.
            FruitLimits.recount(server);
            // The attempt is made on a fresh stack from func_77946_l; weaponTemplate itself is
            // never infused anywhere in this class.
            boolean cappedInfused = InfusedWeaponUtils.infuseWeapon(weaponTemplate.func_77946_l(), capped, infuser);
            DevilFruitLimits.LOGGER.info("[SELFTEST] infuse capped {} -> {}", capped, cappedInfused);
            if (cappedInfused) {
                failures.add("capped fruit was infused");
            }

            // 2. nobody holds the weapon, so the copy is counted right away
            int openBefore = FruitLimits.count(open);
            // This stack is never put in an inventory or passed to see, so the +1 below can only
            // come from the infusion itself registering the weapon.
            ItemStack openWeapon = weaponTemplate.func_77946_l();
            boolean openInfused = InfusedWeaponUtils.infuseWeapon(openWeapon, open, infuser);
            FruitLimits.recount(server);
            int openWithWeapon = FruitLimits.count(open);
            DevilFruitLimits.LOGGER.info("[SELFTEST] infuse open {} -> {}, users {} -> {} (weapon held by nobody)",
                    open, openInfused, openBefore, openWithWeapon);
            // Both conditions are needed, since a refused infusion would also leave the count
            // unchanged.
            if (!openInfused || openWithWeapon != openBefore + 1) {
                failures.add("infused weapon not counted while nobody carries it");
            }

            // 3. remove the infusion again: the fruit must be free again
            InfusedWeaponUtils.removeInfusion(openWeapon);
            FruitLimits.recount(server);
            DevilFruitLimits.LOGGER.info("[SELFTEST] after removeInfusion {} users -> {}", open, FruitLimits.count(open));
            // Compared with openBefore, so the count must return exactly to its level before step
            // 2.
            if (FruitLimits.count(open) != openBefore) {
                failures.add("removing the infusion did not free the copy");
            }

            // 4. infused weapon inside an offline player's inventory:
            //    our own memory wiped, file scan only
            ItemStack offlineWeapon = weaponTemplate.func_77946_l();
            // The return value is not checked; a refused infusion would show up as the count not
            // rising below.
            InfusedWeaponUtils.infuseWeapon(offlineWeapon, offline, infuser);
            // Clearing the records drops what the infusion registered, so the expected +1 can only
            // come from PlayerDataScanner reading the written file.
            data.weapons().clear();
            FruitLimits.recount(server);
            // This baseline is taken after the wipe, so it excludes offlineWeapon.
            int offlineBefore = FruitLimits.count(offline);
            // A fixed UUID gives a predictable file name, and it differs from the one in
            // offlineCleared so the two test files never share a name.
            UUID holder = UUID.fromString("00000000-0000-0000-0000-0000000000fd");
            File dir = server.func_240776_a_(FolderName.field_237247_c_).toFile();
            // Creates the player data folder in case it does not exist yet, so writing the file
            // cannot fail on a missing directory.
            dir.mkdirs();
            fakeFile = new File(dir, holder + ".dat");
            CompoundNBT playerNbt = new CompoundNBT();
            ListNBT inventory = new ListNBT();
            // The weapon is written as a compound with Slot 0 inside an Inventory list; this is
            // the shape the scan has to read.
            CompoundNBT slot = offlineWeapon.func_77955_b(new CompoundNBT());
            slot.func_74774_a("Slot", (byte) 0);
            inventory.add(slot);
            playerNbt.func_218657_a("Inventory", inventory);
            CompressedStreamTools.func_244264_a(playerNbt, fakeFile);
            // The scan runs before the recount, matching the pattern used throughout: change the
            // data, then recount, then read count.
            PlayerDataScanner.scan(server);
            FruitLimits.recount(server);
            DevilFruitLimits.LOGGER.info("[SELFTEST] offline file weapon {} users {} -> {}",
                    offline, offlineBefore, FruitLimits.count(offline));
            if (FruitLimits.count(offline) != offlineBefore + 1) {
                failures.add("infused weapon in an offline player file was not counted");
            }

            // 5. a capped fruit must no longer be grantable
            if (OFPWWorldData.get().isFruitAvailable(capped)) {
                failures.add("isFruitAvailable says the capped fruit is available");
            }

            // 6. weapons in a chest and on the ground are counted, and
            //    deleting them frees the fruit
            autoDetection(server, weaponTemplate, zoans.get(3).getRegistryName(), infuser, failures);
            // 7. a weapon cleared from an offline player's file frees the fruit
            offlineCleared(server, weaponTemplate, zoans.get(4).getRegistryName(), infuser, failures);
            // 8. infused weapons unused for four days free their fruit and
            //    crumble wherever they are stored
            unusedExpiry(server, weaponTemplate, zoans.get(5).getRegistryName(), infuser, failures);
        } catch (Throwable e) {
            // Any throwable, such as a missing fruit or a null record, becomes one failure
            // message, and every later step of the run is skipped.
            failures.add(e.toString());
            DevilFruitLimits.LOGGER.error("[SELFTEST] exception", e);
        } finally {
            if (fakeFile != null) {
                // Removes the fake holder's file so it does not stay in the world's player data.
                fakeFile.delete();
            }
            // Removes exactly the random users from step 1. The next lines put the weapon records
            // back as they were before the run, and saveNow then persists that cleaned state.
            fakes.forEach(data.users()::remove);
            data.weapons().clear();
            data.weapons().putAll(weapons);
            FruitUsersData.saveNow(server);
        }
        // A single PASS line is logged only when no scenario added a failure; otherwise each
        // message is logged separately before the server is stopped either way.
        if (failures.isEmpty()) {
            DevilFruitLimits.LOGGER.info("[SELFTEST] ZITOEN PASS");
        } else {
            failures.forEach(f -> DevilFruitLimits.LOGGER.error("[SELFTEST] ZITOEN FAIL: {}", f));
        }
        server.func_71263_m(false);
    }

    /**
     * Walks one weapon from a chest to the ground and then kills it, expecting counts of 1, 1 and
     * 0, then checks a second weapon deleted from the chest. Each phase runs tick, expireMissing,
     * tick before recount. Any weapon flagged missing on the first tick is thus backdated in time
     * to be freed on the second, while a weapon still present must survive the cycle.
     */
    private static void autoDetection(MinecraftServer server, ItemStack template, ResourceLocation fruit,
            FakePlayer infuser, List<String> failures) {
        ServerWorld world = server.func_241755_D_();
        // Offset by 60 with func_177981_b; unusedExpiry uses 62, so the two test chests sit at
        // different positions.
        BlockPos chestPos = world.func_241135_u_().func_177981_b(60);
        world.func_217349_x(chestPos);
        world.func_175656_a(chestPos, net.minecraft.block.Blocks.field_150486_ae.func_176223_P());
        ChestTileEntity chest = (ChestTileEntity) world.func_175625_s(chestPos);
        ItemStack weapon = template.func_77946_l();
        InfusedWeaponUtils.infuseWeapon(weapon, fruit, infuser);
        chest.func_70299_a(0, weapon);
        // The chest is filled directly, not by a player, so no container event fires and see has
        // to be called by hand.
        ZitoenCompat.see(server, chest.func_70301_a(0), ZitoenCompat.Location.container(world, chestPos, true));
        FruitLimits.recount(server);
        // Must be exactly 1, since this fruit had no users before this scenario.
        int inChest = FruitLimits.count(fruit);
        // time passes while the weapon sits in the chest
        ZitoenCompat.tick(server);
        expireMissing(server);
        ZitoenCompat.tick(server);
        FruitLimits.recount(server);
        DevilFruitLimits.LOGGER.info("[SELFTEST] weapon in chest: {} users {} -> {}", fruit, inChest, FruitLimits.count(fruit));
        // Both must be 1: the weapon is counted on arrival and is still counted after the cycle,
        // because it never left the chest.
        if (inChest != 1 || FruitLimits.count(fruit) != 1) {
            failures.add("weapon sitting in a chest was not counted, or was freed");
        }

        // the weapon drops out onto the ground
        ItemStack taken = chest.func_70304_b(0);
        // The stack taken from slot 0 becomes an item entity just above the chest, so the record
        // has to follow it out of the chest.
        ItemEntity onGround = new ItemEntity(world, chestPos.func_177958_n() + 0.5, chestPos.func_177956_o() + 1,
                chestPos.func_177952_p() + 0.5, taken);
        onGround.func_189654_d(true);
        world.func_217376_c(onGround);
        ZitoenCompat.tick(server);
        expireMissing(server);
        ZitoenCompat.tick(server);
        FruitLimits.recount(server);
        DevilFruitLimits.LOGGER.info("[SELFTEST] weapon moved chest -> ground: {} users {}", fruit, FruitLimits.count(fruit));
        // Still 1 means the move was tracked; a record still pointing at the emptied chest would
        // be backdated by expireMissing and the count would fall to 0.
        if (FruitLimits.count(fruit) != 1) {
            failures.add("weapon moved from a chest to the ground was freed");
        }

        // the item entity is killed: the fruit must be freed
        onGround.func_70106_y();
        // After func_70106_y, nothing should hold the weapon any more, so the cycle below is
        // expected to free it.
        ZitoenCompat.tick(server);
        expireMissing(server);
        ZitoenCompat.tick(server);
        FruitLimits.recount(server);
        DevilFruitLimits.LOGGER.info("[SELFTEST] weapon item killed: {} users {}", fruit, FruitLimits.count(fruit));
        if (FruitLimits.count(fruit) != 0) {
            failures.add("killed weapon item was not freed");
        }

        // same again, but deleted from the chest instead of the ground
        ItemStack again = template.func_77946_l();
        InfusedWeaponUtils.infuseWeapon(again, fruit, infuser);
        chest.func_70299_a(0, again);
        ZitoenCompat.see(server, chest.func_70301_a(0), ZitoenCompat.Location.container(world, chestPos, true));
        // Emptied straight after see, so the record points at a chest that no longer holds the
        // weapon.
        chest.func_174888_l();
        ZitoenCompat.tick(server);
        expireMissing(server);
        ZitoenCompat.tick(server);
        FruitLimits.recount(server);
        DevilFruitLimits.LOGGER.info("[SELFTEST] weapon deleted from chest: {} users {}", fruit, FruitLimits.count(fruit));
        if (FruitLimits.count(fruit) != 0) {
            failures.add("weapon deleted from a chest was not freed");
        }

        world.func_217377_a(chestPos, false);
    }

    /**
     * Checks that a weapon whose record places it with an offline player is freed once that
     * player's file no longer contains it.
     */
    private static void offlineCleared(MinecraftServer server, ItemStack template, ResourceLocation fruit,
            FakePlayer infuser, List<String> failures) throws Exception {
        UUID player = UUID.fromString("00000000-0000-0000-0000-0000000000fc");
        ItemStack weapon = template.func_77946_l();
        InfusedWeaponUtils.infuseWeapon(weapon, fruit, infuser);
        // If infusion did not register the weapon, the lookup below returns null and the field
        // writes throw, which ends the whole run through run's catch.
        UUID id = weapon.func_77978_p().func_186857_a("jallavexWeaponId");
        FruitUsersData.WeaponRecord record = FruitUsersData.get(server).weapons().get(id);
        // No real player ever holds this weapon, so the record is edited to claim it is in that
        // player's inventory.
        record.place = FruitUsersData.WeaponRecord.Place.PLAYER;
        record.owner = player;

        // the player's file has been wiped clean
        File file = new File(server.func_240776_a_(FolderName.field_237247_c_).toFile(), player + ".dat");
        CompoundNBT empty = new CompoundNBT();
        empty.func_218657_a("Inventory", new ListNBT());
        // The file exists but holds an empty Inventory list, so the scan finds the player and
        // nothing in it.
        CompressedStreamTools.func_244264_a(empty, file);
        try {
            FruitLimits.recount(server);
            int before = FruitLimits.count(fruit);
            PlayerDataScanner.scan(server);
            FruitLimits.recount(server);
            DevilFruitLimits.LOGGER.info("[SELFTEST] weapon cleared from offline player: {} users {} -> {}",
                    fruit, before, FruitLimits.count(fruit));
            // before must be 1, so a weapon that was never counted cannot pass as freed.
            if (before != 1 || FruitLimits.count(fruit) != 0) {
                failures.add("weapon cleared from an offline player was not freed");
            }
        } finally {
            // Deleted even if the scan throws, because run's finally only knows about step 4's
            // file.
            file.delete();
        }
    }

    /**
     * Stores three weapons with the same fruit, so before should be 3. Every weapon record is then
     * backdated four days, and one tick must free all three. The ground item is expected to die at
     * once. The chest weapon and the nested one are expected to crumble only when see reaches them
     * again, and afterwards none of their ids may remain in expiredWeapons.
     */
    private static void unusedExpiry(MinecraftServer server, ItemStack template, ResourceLocation fruit,
            FakePlayer infuser, List<String> failures) {
        ServerWorld world = server.func_241755_D_();
        BlockPos chestPos = world.func_241135_u_().func_177981_b(62);
        world.func_175656_a(chestPos, net.minecraft.block.Blocks.field_150486_ae.func_176223_P());
        ChestTileEntity chest = (ChestTileEntity) world.func_175625_s(chestPos);
        ZitoenCompat.Location inChest = ZitoenCompat.Location.container(world, chestPos, true);

        // the same fruit on three infused weapons: in a chest, inside a
        // shulker in that chest and lying on the ground
        ItemStack chestWeapon = template.func_77946_l();
        InfusedWeaponUtils.infuseWeapon(chestWeapon, fruit, infuser);
        chest.func_70299_a(0, chestWeapon);
        ZitoenCompat.see(server, chest.func_70301_a(0), inChest);

        ItemStack nestedWeapon = template.func_77946_l();
        InfusedWeaponUtils.infuseWeapon(nestedWeapon, fruit, infuser);
        // The nested weapon is never passed to see on its own; it reaches the tracker only inside
        // the shulker's BlockEntityTag Items list.
        ItemStack shulker = new ItemStack(net.minecraft.block.Blocks.field_204409_il);
        ListNBT shulkerItems = new ListNBT();
        CompoundNBT nestedNbt = nestedWeapon.func_77955_b(new CompoundNBT());
        nestedNbt.func_74774_a("Slot", (byte) 0);
        shulkerItems.add(nestedNbt);
        shulker.func_190925_c("BlockEntityTag").func_218657_a("Items", shulkerItems);
        chest.func_70299_a(1, shulker);
        ZitoenCompat.see(server, chest.func_70301_a(1), inChest);

        ItemStack groundWeapon = template.func_77946_l();
        InfusedWeaponUtils.infuseWeapon(groundWeapon, fruit, infuser);
        ItemEntity onGround = new ItemEntity(world, chestPos.func_177958_n() + 0.5, chestPos.func_177956_o() + 2,
                chestPos.func_177952_p() + 0.5, groundWeapon);
        onGround.func_189654_d(true);
        onGround.func_174871_r();
        world.func_217376_c(onGround);
        // remember the test weapons to check the expired list at the end
        java.util.Set<UUID> testIds = new java.util.HashSet<>();
        // Ids are gathered by fruit before anything expires, because the weapons are gone by the
        // final check; all three share the fruit, so testIds should hold three ids.
        FruitUsersData.get(server).weapons().forEach((id, r) -> { if (r.fruit.equals(fruit)) testIds.add(id); });
        FruitLimits.recount(server);
        int before = FruitLimits.count(fruit);

        // four days go by without anybody using the weapons
        long fourDaysAgo = System.currentTimeMillis() - 96L * 3600_000L;
        // Only this test's records are backdated: 96 × 3,600,000 ms = 345,600,000 ms, four days
        // before now.
        FruitUsersData.get(server).weapons().forEach((id, r) -> { if (testIds.contains(id)) r.lastUsed = fourDaysAgo; });

        // One tick with no expireMissing call, so any freeing here comes from lastUsed alone.
        ZitoenCompat.tick(server);
        FruitLimits.recount(server);
        int afterExpiry = FruitLimits.count(fruit);
        DevilFruitLimits.LOGGER.info("[SELFTEST] unused 4 days: {} users {} -> {}, ground item {}",
                fruit, before, afterExpiry, onGround.func_70089_S() ? "still there" : "crumbled");
        // All three must be counted beforehand and all three freed by that single tick.
        if (before != 3 || afterExpiry != 0) {
            failures.add("weapons unused for 4 days did not free their slots");
        }
        if (onGround.func_70089_S()) {
            failures.add("expired weapon on the ground did not crumble");
        }

        // the weapons in the chest and its shulker crumble once they are
        // seen again
        ZitoenCompat.see(server, chest.func_70301_a(0), inChest);
        ZitoenCompat.see(server, chest.func_70301_a(1), inChest);
        ListNBT afterItems = chest.func_70301_a(1).func_190925_c("BlockEntityTag").func_150295_c("Items", 10);
        // The nested weapon counts as gone if the list is empty or its first entry reads back as a
        // stack for which func_190926_b is true, which covers either way the slot could have been
        // cleared.
        boolean nestedGone = afterItems.isEmpty() || ItemStack.func_199557_a(afterItems.func_150305_b(0)).func_190926_b();
        DevilFruitLimits.LOGGER.info("[SELFTEST] chest opened: chest weapon {}, shulker weapon {}",
                chest.func_70301_a(0).func_190926_b() ? "crumbled" : "still there",
                nestedGone ? "crumbled" : "still there");
        if (!chest.func_70301_a(0).func_190926_b()) {
            failures.add("expired weapon in a chest did not crumble when found");
        }
        if (!nestedGone) {
            failures.add("expired weapon inside a shulker box did not crumble when found");
        }
        // crumbled weapons must leave the expired list
        if (testIds.stream().anyMatch(FruitUsersData.get(server).expiredWeapons()::containsKey)) {
            failures.add("crumbled weapons were not removed from the expired list");
        }

        chest.func_174888_l();
        world.func_217377_a(chestPos, false);
    }

    /** Backdate every missing weapon as if it had been gone long enough. */
    private static void expireMissing(MinecraftServer server) {
        // One hour back, and only for records with a nonzero missingSince; lastSeen is clamped to
        // at most past - 1, so it is never later than the backdated missingSince.
        long past = System.currentTimeMillis() - 3600_000L;
        for (FruitUsersData.WeaponRecord record : FruitUsersData.get(server).weapons().values()) {
            if (record.missingSince != 0) {
                record.missingSince = past;
                record.lastSeen = Math.min(record.lastSeen, past - 1);
            }
        }
    }

    /**
     * Returns the first registry item whose default stack canBeInfused accepts, so the chosen
     * weapon depends on registry iteration order; throws if none qualifies.
     */
    private static ItemStack findInfusableWeapon() {
        for (net.minecraft.item.Item item : net.minecraftforge.registries.ForgeRegistries.ITEMS) {
            ItemStack stack = new ItemStack(item);
            if (InfusedWeaponUtils.canBeInfused(stack)) {
                return stack;
            }
        }
        throw new IllegalStateException("no infusable weapon found");
    }
}
