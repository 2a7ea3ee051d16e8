/*
 * Runs a one-shot check, on a live server, of how the Devil-fruit limits behave with the Infusion
 * no Mi mod, then stops the server. run goes through a fixed series of scenarios. Each scenario
 * takes its own infusable Zoan fruit, so the counts of one scenario never mix with another's. Each
 * checks FruitLimits counts after forcing a recount, and every result goes through check, which
 * logs it and keeps failed descriptions in a shared static list. The scenarios write users, weapon
 * records and player .dat files into the real save data, so the finally block in run removes them
 * and saves.
 */
package com.jallavex.compat;

import com.jallavex.DevilFruitLimits;
import com.jallavex.config.LimitsConfig;
import com.jallavex.data.FruitUsersData;
import com.jallavex.data.PlayerDataScanner;
import com.jallavex.limits.FruitLimits;
import com.mojang.authlib.GameProfile;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.blitz.infusion.handlers.InfusionEventHandler;
import net.blitz.infusion.infusion.InfusionData;
import net.blitz.infusion.infusion.ZoanInfusions;
import net.blitz.infusion.init.InfusionWeapons;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.registries.ForgeRegistries;

/** Self-test of the Infusion no Mi compatibility. */
public final class InfusionSelfTest {

    /**
     * Filled by check and by the catch block in run; read once at the end of run to choose between
     * the PASS line and one FAIL line per entry.
     */
    private static final List<String> FAILURES = new ArrayList<>();

    private InfusionSelfTest() {}

    /**
     * Scenarios take fruits from rares by fixed index up to 14, so at least fifteen registered
     * infusable Zoan fruits are needed. With fewer, get throws, the catch records the exception as
     * one failure, and every later scenario is skipped.
     */
    public static void run(MinecraftServer server) {
        // One shared data object: every scenario and the cleanup change this same instance, so
        // state left by one scenario is visible to the next unless it is cleared.
        FruitUsersData data = FruitUsersData.get(server);
        // Random user ids and written files are collected as they are made, so the finally block
        // can undo them even when a scenario throws partway through.
        List<UUID> fakes = new ArrayList<>();
        List<File> files = new ArrayList<>();
        // The save's own weapon records, owners and revocations, put back by the finally block.
        Map<UUID, FruitUsersData.WeaponRecord> weapons = new HashMap<>(data.weapons());
        Map<UUID, UUID> owners = new HashMap<>(data.weaponOwners());
        Map<UUID, Long> revoked = new HashMap<>(data.revokedWeapons());
        try {
            check(InfusionCompat.isActive(), "compat is active with Infusion no Mi loaded");
            // Keeps only those Zoan infusion fruits whose item is actually in the registry, so
            // every fruit given to a scenario can become an ItemStack and an ItemEntity.
            List<ResourceLocation> zoanFruits = ZoanInfusions.all().stream()
                    .map(ZoanInfusions.ZoanInfusion::fruit)
                    .filter(ForgeRegistries.ITEMS::containsKey)
                    .toList();
            // Throws IllegalStateException when no item qualifies; the catch below turns that into
            // a failure.
            ItemStack template = findSupportedWeapon();
            DevilFruitLimits.LOGGER.info("[SELFTEST] {} infusable Zoan fruits, test weapon {}",
                    zoanFruits.size(), ForgeRegistries.ITEMS.getKey(template.m_41720_()));

            ServerLevel level = server.m_129783_();
            // Every scenario works at this base shifted by a different amount (3 along one axis,
            // then 4, 8, 12, 16 and 20 upward), so chests and item entities from one scenario
            // don't share a spot with another's.
            BlockPos base = level.m_220360_().m_6630_(60);
            level.m_46865_(base);

            // 1. an infusion can't put one more user on a full fruit.
            ResourceLocation fullFruit = zoanFruits.get(0);
            // Fills the fruit exactly to its configured limit with new random users, and the
            // recount makes FruitLimits see them before the infusion is tried. With a limit of 3,
            // three users are made and the weapon would be a fourth copy.
            for (int i = 0; i < LimitsConfig.limitFor(fullFruit); i++) {
                UUID fake = UUID.randomUUID();
                fakes.add(fake);
                data.getOrCreate(fake, "ISelfTest" + i).fruits.add(fullFruit);
            }
            FruitLimits.recount(server);
            ItemEntity[] capped = infuseOnGround(level, base, template, fullFruit);
            // Refusal shows three ways: the weapon stack has no fruit, the fruit entity is still
            // there, and its stack is not empty.
            check(InfusionData.getFruit(capped[0].m_32055_()) == null && capped[1].m_6084_()
                            && !capped[1].m_32055_().m_41619_(),
                    "a full fruit is not fused into a weapon (and the fruit isn't used up)");
            capped[0].m_146870_(); capped[1].m_146870_();

            // 2. infusion with a free fruit: the weapon becomes a user.
            ResourceLocation freeFruit = zoanFruits.get(1);
            // The count is read before infusing, so the check is relative and other holders of
            // this fruit don't matter: for example, 2 before must become 3 after the fuse.
            int before = FruitLimits.count(freeFruit);
            ItemEntity[] taken = infuseOnGround(level, base.m_122030_(3), template, freeFruit);
            ItemStack infused = taken[0].m_32055_();
            check(freeFruit.equals(InfusionData.getFruit(infused)), "a free fruit is fused into the weapon");
            check(FruitLimits.count(freeFruit) == before + 1,
                    "the infused weapon counts as a user (" + before + " -> " + FruitLimits.count(freeFruit) + ")");
            // The fruit is stripped from the stack itself; after a recount the count must return
            // to the value read before the infusion.
            InfusionData.removeFruit(infused);
            FruitLimits.recount(server);
            check(FruitLimits.count(freeFruit) == before, "removing the infusion frees the copy");

            taken[0].m_146870_();

            // 3. a weapon in an offline player's inventory still counts.
            ResourceLocation offlineFruit = zoanFruits.get(2);
            // Weapon records from the earlier steps are dropped, so the only records for
            // offlineFruit can come from the file scanned below.
            data.weapons().clear();
            FruitLimits.recount(server);
            UUID offlineOwner = UUID.fromString("00000000-0000-0000-0000-0000000000fd");
            File dir = server.m_129843_(LevelResource.f_78176_).toFile();
            dir.mkdirs();
            // Added to files before anything is written, so the finally block deletes it even if
            // writing or scanning throws.
            File file = new File(dir, offlineOwner + ".dat");
            files.add(file);
            CompoundTag nbt = new CompoundTag();
            ListTag inv = new ListTag();
            // Each entry carries a Slot byte next to the serialised stack, the layout of the
            // Inventory list in player NBT.
            CompoundTag s = infused(template, offlineFruit).m_41739_(new CompoundTag());
            s.m_128344_("Slot", (byte) 0);
            inv.add(s);
            nbt.m_128365_("Inventory", inv);
            // and one put away by a summon
            CompoundTag forge = new CompoundTag();
            CompoundTag s2 = infused(template, offlineFruit).m_41739_(new CompoundTag());
            CompoundTag infusionTag = new CompoundTag();
            // One summoned weapon is stored under ForgeData/infusion_summoned_weapons, the same
            // layout summonedOnline builds through getPersistentData.
            infusionTag.m_128365_("giraffe", s2);
            forge.m_128365_("infusion_summoned_weapons", infusionTag);
            nbt.m_128365_("ForgeData", forge);
            NbtIo.m_128944_(nbt, file);
            PlayerDataScanner.scan(server);
            FruitLimits.recount(server);
            // Two copies are expected: one from Inventory slot 0 and one from the summoned
            // storage. Each came from its own infused call, so they are two different weapons.
            check(FruitLimits.count(offlineFruit) == 2,
                    "an offline player's weapon and summoned weapon both count (got "
                            + FruitLimits.count(offlineFruit) + ")");

            // Each remaining scenario gets its own fruit index and base offset, so counts and
            // block positions stay apart.
            autoDetection(server, level, base.m_6630_(4), template, zoanFruits.get(3));
            summonedOnline(server, level, template, zoanFruits.get(4));
            offlineCleared(server, template, zoanFruits.get(5), files);
            unusedExpiry(server, level, base.m_6630_(8), template, zoanFruits.get(6));
            carryLimit(level, base.m_6630_(12), template, zoanFruits.get(7), zoanFruits.get(8));
            oneEach(server, level, base.m_6630_(16), template, zoanFruits.get(9), zoanFruits.get(10),
                    zoanFruits.get(11), zoanFruits.get(12));
            // outOfSight adds its new eaters to fakes, so the finally block removes them along
            // with the users from the first step.
            outOfSight(server, level, base.m_6630_(20), template, zoanFruits.get(13), zoanFruits.get(14), fakes);

        } catch (Throwable t) {
            // Any exception, including a failed reflection lookup or too few fruits, is recorded
            // as one failure. The finally block and the PASS/FAIL report still run.
            FAILURES.add(t.toString());
            DevilFruitLimits.LOGGER.error("[SELFTEST] exception", t);
        } finally {
            // Files and generated users go first. Then the weapon, owner and revoked maps are put
            // back as they were before the run, and the data is saved at once, so no test weapon
            // stays in the save and no real one is lost.
            files.forEach(File::delete);
            fakes.forEach(data.users()::remove);
            data.weapons().clear();
            data.weapons().putAll(weapons);
            data.weaponOwners().clear();
            data.weaponOwners().putAll(owners);
            data.revokedWeapons().clear();
            data.revokedWeapons().putAll(revoked);
            FruitUsersData.saveNow(server);
        }

        // PASS only when no check failed and no exception was caught.
        if (FAILURES.isEmpty()) DevilFruitLimits.LOGGER.info("[SELFTEST] INFUSION PASS");
        else FAILURES.forEach(f -> DevilFruitLimits.LOGGER.error("[SELFTEST] INFUSION FAIL: {}", f));
        // the server stops once the self-test is done
        server.m_7570_(false);
    }

    /** One infused weapon at a time: another one on the ground is not picked up,
     *  and one in the inventory beside one already carried lands on the ground. */
    private static void carryLimit(ServerLevel level, BlockPos pos, ItemStack template,
                                   ResourceLocation first, ResourceLocation second) {
        // A fixed profile id gives the same player each time; the inventory is emptied and
        // f_35977_ is set to 0 before the first weapon goes into slot 0.
        FakePlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-0000000000fc"), "Carrier"));
        player.m_6027_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        player.m_150109_().m_6211_();
        player.m_150109_().f_35977_ = 0;
        player.m_150109_().m_6836_(0, infused(template, first));

        ItemEntity lying = new ItemEntity(
                level, pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, infused(template, second));
        // onPickup is called directly with a hand-built event, not through the event bus, so only
        // its own cancel decision is tested.
        EntityItemPickupEvent blocked = new EntityItemPickupEvent(player, lying);
        InfusionCarryLimit.onPickup(blocked);
        check(blocked.isCanceled(), "carrying one infused weapon, a second one on the ground can't be picked up");

        // A plain copy of the template shows that the limit applies only to infused stacks.
        EntityItemPickupEvent plain = new EntityItemPickupEvent(player,
                new ItemEntity(level, pos.m_123341_() + 0.5,
                        pos.m_123342_(), pos.m_123343_() + 0.5, template.m_41777_()));
        InfusionCarryLimit.onPickup(plain);
        check(!plain.isCanceled(), "a plain weapon is picked up as always");

        // with two already in the inventory (e.g. taken from a chest), one drops
        player.m_150109_().m_6836_(5, infused(template, second));
        // enforce must report exactly one dropped, keep the fruit in slot 0, empty slot 5, and
        // leave carried at 1.
        int dropped = InfusionCarryLimit.enforce(player);
        check(dropped == 1
                        && InfusionCompat.infusedFruit(player.m_150109_().m_8020_(0)) != null
                        && player.m_150109_().m_8020_(5).m_41619_()
                        && InfusionCarryLimit.carried(player) == 1,
                "one more in the bag (taken out of a chest): it drops, the one in hand stays (" + dropped + " dropped)");
        player.m_150109_().m_6211_();
        // The same lying entity from the first pickup is reused; with an empty inventory nothing
        // is carried, so this pickup must not be cancelled.
        EntityItemPickupEvent alone = new EntityItemPickupEvent(player, lying);
        InfusionCarryLimit.onPickup(alone);
        check(!alone.isCanceled(), "with none carried, an infused weapon can be picked up");
        level.m_45976_(ItemEntity.class,
                player.m_20191_().m_82400_(4.0)).forEach(Entity::m_146870_);
    }

    /** One infused weapon each: infusing another one replaces (and frees the
     *  fruit of) the old one, and a weapon taken by someone who owns none
     *  becomes theirs. */
    private static void oneEach(MinecraftServer server, ServerLevel level, BlockPos pos, ItemStack template,
                                ResourceLocation fruit1, ResourceLocation fruit2, ResourceLocation fruit3,
                                ResourceLocation fruit4) throws Exception {
        // Every check in this scenario assumes the one-weapon-each rule is on, so that rule is
        // checked first.
        check(InfusionCompat.oneEach(), "one infused weapon each is on");
        FruitUsersData data = FruitUsersData.get(server);
        FakePlayer maker = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-0000000000f1"), "Maker"));
        FakePlayer taker = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-0000000000f2"), "Taker"));
        maker.m_150109_().m_6211_();
        taker.m_150109_().m_6211_();
        level.m_46597_(pos, Blocks.f_50087_.m_49966_());
        ChestBlockEntity chest = (ChestBlockEntity) level.m_7702_(pos);
        // Location for this chest's slots. Chest locations here pass true, while outOfSight and
        // offlineCleared pass false for spots with no chest placed.
        InfusionCompat.Location inChest = InfusionCompat.Location.container(level, pos, true);

        // 1. who threw the weapon owns it
        ItemEntity thrown1 = new ItemEntity(
                level, pos.m_123341_() + 0.5, pos.m_123342_() + 2, pos.m_123343_() + 0.5, infused(template, fruit1));
        thrown1.m_20242_(true);
        thrown1.m_32062_();
        // onInfused ties the thrown weapon to maker in two places: an owner tag on the stack and a
        // weaponOwners entry keyed by maker's UUID, which the check reads back.
        InfusionCompat.onInfused(thrown1, maker);
        UUID w1 = InfusionCompat.weaponId(thrown1.m_32055_().m_41783_());
        check(maker.m_20148_().equals(InfusionCompat.taggedOwner(thrown1.m_32055_().m_41783_()))
                        && w1.equals(data.weaponOwners().get(maker.m_20148_())),
                "an infused weapon belongs to whoever threw it");

        // A copy of the thrown stack, with the same weapon id, goes into the chest and is seen
        // there; only one copy may count.
        chest.m_6836_(0, thrown1.m_32055_().m_41777_());
        InfusionCompat.see(server, chest.m_8020_(0), inChest);
        FruitLimits.recount(server);
        check(FruitLimits.count(fruit1) == 1, "their weapon in a chest counts");

        // 2. threw another one: the old one's fruit is freed right away
        ItemEntity thrown2 = new ItemEntity(
                level, pos.m_123341_() + 0.5, pos.m_123342_() + 2, pos.m_123343_() + 0.5, infused(template, fruit2));
        // A second infusion by the same maker must move weaponOwners to w2 and drop fruit1 to 0
        // right away, before the old stack is ever seen again.
        InfusionCompat.onInfused(thrown2, maker);
        UUID w2 = InfusionCompat.weaponId(thrown2.m_32055_().m_41783_());
        FruitLimits.recount(server);
        check(FruitLimits.count(fruit1) == 0 && FruitLimits.count(fruit2) == 1
                        && w2.equals(data.weaponOwners().get(maker.m_20148_())),
                "infusing another frees the old one's fruit at once ("
                        + FruitLimits.count(fruit1) + ", " + FruitLimits.count(fruit2) + ")");

        // No see call comes between the second infusion and this read, so the slot must already
        // have been turned plain by onInfused or the recount.
        ItemStack old = chest.m_8020_(0);
        check(!old.m_41619_() && InfusionCompat.infusedFruit(old) == null
                        && old.m_150930_(template.m_41720_()),
                "the old one in the chest turned back into a plain weapon (still there, no fruit)");

        // and an old one hiding in a shulker box turns plain the same way
        ItemStack box = new ItemStack(Blocks.f_50456_);
        ListTag items = new ListTag();
        CompoundTag stowed = thrown2.m_32055_().m_41739_(new CompoundTag());
        stowed.m_128344_("Slot", (byte) 0);
        items.add(stowed);
        box.m_41698_("BlockEntityTag").m_128365_("Items", items);
        chest.m_6836_(1, box);
        InfusionCompat.see(server, chest.m_8020_(1), inChest);
        // infuse again: the old one inside the shulker box turns plain when that box is looked at
        ItemEntity thrown3 = new ItemEntity(
                level, pos.m_123341_() + 0.5, pos.m_123342_() + 2, pos.m_123343_() + 0.5, infused(template, fruit3));
        InfusionCompat.onInfused(thrown3, maker);
        // The second see of the same box after thrown3; this is the call that must rewrite the
        // nested stack.
        InfusionCompat.see(server, chest.m_8020_(1), inChest);
        // Reads the Items list as compound entries (NBT tag type 10 is a compound), then entry 0,
        // the stowed weapon.
        CompoundTag inBox = chest.m_8020_(1)
                .m_41698_("BlockEntityTag").m_128437_("Items", 10).m_128728_(0);
        check(InfusionCompat.infusedFruit(ItemStack.m_41712_(inBox)) == null
                        && !ItemStack.m_41712_(inBox).m_41619_(),
                "a replaced weapon inside a shulker box turns plain when that box is seen");

        FruitLimits.recount(server);
        // Both old copies of w2, the chest slot and the boxed one, are plain now, so fruit2 reads
        // 0 and only fruit3 counts.
        check(FruitLimits.count(fruit2) == 0 && FruitLimits.count(fruit3) == 1,
                "only the newest one counts (" + FruitLimits.count(fruit2) + ", "
                        + FruitLimits.count(fruit3) + ")");

        // 3. another player picks it up: it takes the weapon's owner
        ItemStack carrying = thrown3.m_32055_().m_41777_();
        UUID w3 = InfusionCompat.weaponId(carrying.m_41783_());
        taker.m_150109_().m_6836_(0, carrying);
        // taker has no entry in weaponOwners, so seeing their inventory must retag the stack to
        // taker and remove maker's entry, which leaves maker with no weapon.
        InfusionCompat.seePlayer(server, taker);
        check(taker.m_20148_().equals(InfusionCompat.taggedOwner(taker.m_150109_().m_8020_(0).m_41783_()))
                        && w3.equals(data.weaponOwners().get(taker.m_20148_()))
                        && !data.weaponOwners().containsKey(maker.m_20148_()),
                "a weapon taken by someone who owns none becomes theirs");
        check(InfusionCompat.infusedFruit(taker.m_150109_().m_8020_(0)) != null,
                "and it keeps its fruit");

        // 4. picking up another weapon when they already own one: it turns plain
        //    and its fruit is freed, while their own one stays as it was.
        chest.m_6836_(2, taker.m_150109_().m_8016_(0));
        InfusionCompat.see(server, chest.m_8020_(2), inChest);
        // The fruit4 weapon in slot 3 is not taker's, and taker already owns w3, so seeing the
        // inventory must strip its fruit but keep the stack.
        taker.m_150109_().m_6836_(3, infused(template, fruit4));
        InfusionCompat.seePlayer(server, taker);
        FruitLimits.recount(server);
        check(InfusionCompat.infusedFruit(taker.m_150109_().m_8020_(3)) == null
                        && !taker.m_150109_().m_8020_(3).m_41619_()
                        && FruitLimits.count(fruit4) == 0,
                "owning one already, a weapon picked up turns plain and its fruit is free");
        check(InfusionCompat.infusedFruit(chest.m_8020_(2)) != null
                        && FruitLimits.count(fruit3) == 1,
                "their own one, put away in a chest, stays as it was");

        // carrying their own and another one, the other one drops
        taker.m_150109_().m_6211_();
        // Inventory is now slot 0 holding a new fruit1 weapon owned by no one, and slot 5 holding
        // taker's own w3 from the chest. enforce must keep w3 even though the other weapon is in
        // the lower slot.
        taker.m_150109_().f_35977_ = 0;
        taker.m_150109_().m_6836_(0, infused(template, fruit1));
        taker.m_150109_().m_6836_(5, chest.m_8016_(2));
        InfusionCarryLimit.enforce(taker);
        check(w3.equals(InfusionCompat.weaponId(taker.m_150109_().m_8020_(5).m_41783_()))
                        && taker.m_150109_().m_8020_(0).m_41619_(),
                "carrying their own and another in hand, the other one drops, their own stays");

        // 5. first start: a player with two keeps the one used last; the other turns plain
        UUID ownerOfTwo = UUID.fromString("00000000-0000-0000-0000-0000000000f3");
        // All three maps are cleared, so migrateOwners sees only the records for x and y.
        data.weaponOwners().clear();
        data.revokedWeapons().clear();
        data.weapons().clear();
        ItemStack x = infused(template, fruit1);
        ItemStack y = infused(template, fruit2);
        UUID wx = InfusionCompat.weaponId(x.m_41783_());
        UUID wy = InfusionCompat.weaponId(y.m_41783_());
        InfusionCompat.see(server, x, inChest);
        InfusionCompat.see(server, y, inChest);
        // Both records are pointed at ownerOfTwo by hand, and x is backdated one minute, so y is
        // the one used last.
        data.weapons().get(wx).belongsTo = ownerOfTwo;
        data.weapons().get(wy).belongsTo = ownerOfTwo;
        data.weapons().get(wx).lastUsed = System.currentTimeMillis() - 60_000;
        // ownersMigrated is private, so reflection sets it to false to make migrateOwners act as
        // on a first start; it is set back to true after the checks.
        Field ownersMigrated = FruitUsersData.class.getDeclaredField("ownersMigrated");
        ownersMigrated.setAccessible(true);
        ownersMigrated.setBoolean(data, false);
        InfusionCompat.migrateOwners(server);
        // Expected: ownerOfTwo owns wy, wx is in revokedWeapons, and wx no longer has a weapon record.
        check(wy.equals(data.weaponOwners().get(ownerOfTwo)) && data.revokedWeapons().containsKey(wx)
                        && !data.weapons().containsKey(wx),
                "at the first start, a player with two keeps the one used last; the other turns plain");
        // and the plain one stays plain when found
        InfusionCompat.see(server, x, inChest);
        check(InfusionCompat.infusedFruit(x) == null,
                "and that one is plain when it turns up");
        ownersMigrated.setBoolean(data, true);

        level.m_45976_(ItemEntity.class, taker.m_20191_().m_82400_(4.0))
                .forEach(Entity::m_146870_);
        chest.m_6211_();
        level.m_7471_(pos, false);
    }

    /** A weapon whose fruit busy players ate while it sat out of sight may not
     *  turn up with it and take the eaters' fruit away; one whose fruit is still
     *  free turns up as it should. */
    private static void outOfSight(MinecraftServer server, ServerLevel level, BlockPos pos, ItemStack template,
                                   ResourceLocation taken, ResourceLocation free, List<UUID> fakes) {
        FruitUsersData data = FruitUsersData.get(server);
        // Location flag false, and no chest is placed at this position.
        InfusionCompat.Location elsewhere = InfusionCompat.Location.container(level, pos, false);

        // somebody hid an infused weapon away somewhere
        ItemStack hidden = infused(template, taken);
        InfusionCompat.see(server, hidden, elsewhere);
        UUID wid = InfusionCompat.weaponId(hidden.m_41783_());
        FruitLimits.recount(server);
        // Expected 1: the hidden weapon is registered and counted.
        int beforeLoss = FruitLimits.count(taken);

        // its record is lost, so its fruit is free
        data.weapons().remove(wid);
        FruitLimits.recount(server);
        int freed = FruitLimits.count(taken);

        // in the meantime other players ate the freed fruit to the limit
        for (int i = 0; i < LimitsConfig.limitFor(taken); i++) {
            UUID eater = UUID.randomUUID();
            fakes.add(eater);
            data.getOrCreate(eater, "ISelfTestEater" + i).fruits.add(taken);
        }
        FruitLimits.recount(server);

        // the weapon turns up from wherever it was; it is plain, its fruit is not its
        InfusionCompat.see(server, hidden, elsewhere);
        FruitLimits.recount(server);
        check(beforeLoss == 1 && freed == 0 && InfusionCompat.infusedFruit(hidden) == null
                        && !hidden.m_41619_()
                        && FruitLimits.count(taken) == LimitsConfig.limitFor(taken)
                        && !data.weapons().containsKey(wid),
                "a weapon whose freed fruit was eaten by others while it was out of sight "
                        + "turns plain when it turns up (no copy too many: "
                        + FruitLimits.count(taken) + "/" + LimitsConfig.limitFor(taken) + ")");

        // one whose record is lost but whose fruit still has room counts again
        ItemStack back = infused(template, free);
        // The same loss of the record for a fruit with room: the second see must register it again
        // and leave the fruit on the stack, so the count is 1.
        InfusionCompat.see(server, back, elsewhere);
        UUID wid2 = InfusionCompat.weaponId(back.m_41783_());
        data.weapons().remove(wid2);
        FruitLimits.recount(server);
        InfusionCompat.see(server, back, elsewhere);
        FruitLimits.recount(server);
        check(InfusionCompat.infusedFruit(back) != null
                        && data.weapons().containsKey(wid2)
                        && FruitLimits.count(free) == 1,
                "a weapon that turns up while its fruit still has room counts again");
    }

    /**
     * Logs every result with ok or FAIL and stores failures by description only. It never throws,
     * so a failed check never stops the scenario it is in.
     */
    private static void check(boolean ok, String what) {
        DevilFruitLimits.LOGGER.info("[SELFTEST] {} {}", ok ? "ok  " : "FAIL", what);
        if (!ok) FAILURES.add(what);
    }

    /** Lays a weapon with affinity and a Zoan fruit on the ground and has Infusion
     *  fuse them. */
    private static ItemEntity[] infuseOnGround(ServerLevel level, BlockPos pos, ItemStack template,
                                               ResourceLocation fruit) throws Exception {
        ItemStack weaponStack = template.m_41777_();
        // Affinity is set on the weapon copy before the infusion, the state the method comment
        // describes as needed for Infusion to fuse.
        InfusionData.setAffinity(weaponStack, true);
        ItemEntity weapon = new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, weaponStack);
        weapon.m_20242_(true); weapon.m_32062_();
        level.m_7967_(weapon);

        Item item = ForgeRegistries.ITEMS.getValue(fruit);
        ItemEntity devilFruit = new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, new ItemStack(item));
        devilFruit.m_20242_(true); devilFruit.m_32062_();
        level.m_7967_(devilFruit);

        // The method is looked up by name and exact parameter types, made accessible and invoked
        // with a null receiver, so it must be static. A missing method throws
        // NoSuchMethodException, and errors inside it come wrapped in InvocationTargetException,
        // both up to run.
        Method infuse = InfusionEventHandler.class.getDeclaredMethod("infuse",
                ServerLevel.class, ItemEntity.class, ItemEntity.class, ResourceLocation.class);
        infuse.setAccessible(true);
        infuse.invoke(null, level, weapon, devilFruit, fruit);
        // Index 0 is the weapon entity and index 1 the fruit entity; callers read both stacks to
        // see what the infusion did.
        return new ItemEntity[]{weapon, devilFruit};
    }

    /**
     * Builds an infused copy without the ground infusion. Each call passes a new random UUID to
     * setFruit, so repeated calls for one fruit give separate weapons, as unusedExpiry relies on
     * when it expects 3.
     */
    private static ItemStack infused(ItemStack template, ResourceLocation fruit) {
        ItemStack s = template.m_41777_();
        InfusionData.setFruit(s, fruit, UUID.randomUUID());
        return s;
    }

    /** A weapon is followed from a chest to the ground, and freed once it is
     *  killed or deleted. */
    private static void autoDetection(MinecraftServer server, ServerLevel level, BlockPos chestPos,
                                      ItemStack template, ResourceLocation fruit) {
        level.m_46597_(chestPos, Blocks.f_50087_.m_49966_());
        ChestBlockEntity chest = (ChestBlockEntity) level.m_7702_(chestPos);
        InfusionCompat.Location inChest = InfusionCompat.Location.container(level, chestPos, true);
        chest.m_6836_(0, infused(template, fruit));
        // Each state below is followed by tick, expireMissing, tick: a weapon marked missing
        // between the two ticks has been missing for an hour by the second one.
        InfusionCompat.see(server, chest.m_8020_(0), inChest);
        FruitLimits.recount(server);
        int inBox = FruitLimits.count(fruit);
        InfusionCompat.tick(server);
        expireMissing(server);
        InfusionCompat.tick(server);
        FruitLimits.recount(server);
        check(inBox == 1 && FruitLimits.count(fruit) == 1,
                "a weapon sitting in a chest counts and stays counted");

        // to the ground
        ItemEntity onGround = new ItemEntity(
                level, chestPos.m_123341_() + 0.5, chestPos.m_123342_() + 1, chestPos.m_123343_() + 0.5, chest.m_8016_(0));
        onGround.m_20242_(true);
        level.m_7967_(onGround);
        InfusionCompat.tick(server);
        expireMissing(server);
        InfusionCompat.tick(server);
        FruitLimits.recount(server);
        check(FruitLimits.count(fruit) == 1, "a weapon moved from a chest to the ground is still counted");

        // killed
        onGround.m_6074_();
        InfusionCompat.tick(server);
        expireMissing(server);
        InfusionCompat.tick(server);
        FruitLimits.recount(server);
        check(FruitLimits.count(fruit) == 0, "a killed weapon item is freed");

        // brought back, put in a chest
        chest.m_6836_(0, infused(template, fruit));
        InfusionCompat.see(server, chest.m_8020_(0), inChest);
        chest.m_6211_();                                       // gone
        InfusionCompat.tick(server);
        expireMissing(server);
        InfusionCompat.tick(server);
        FruitLimits.recount(server);
        check(FruitLimits.count(fruit) == 0, "a weapon deleted from a chest is freed");

        level.m_7471_(chestPos, false);
    }

    /** A weapon put away by a summon stays counted; once gone from the player it is freed. */
    private static void summonedOnline(MinecraftServer server, ServerLevel level, ItemStack template,
                                       ResourceLocation fruit) {
        FakePlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-0000000000fb"), "Summoner"));
        ItemStack w = infused(template, fruit);
        player.m_150109_().m_6836_(0, w);
        // Holds, per player, the set that seePlayer returns; verify gets this map after each new
        // look.
        Map<UUID, Set<UUID>> state = new HashMap<>();
        state.put(player.m_20148_(), InfusionCompat.seePlayer(server, player));
        FruitLimits.recount(server);
        int held = FruitLimits.count(fruit);

        // a summon puts the weapon away in the player's persistent data
        CompoundTag storage = new CompoundTag();
        storage.m_128365_("giraffe", w.m_41739_(new CompoundTag()));
        player.getPersistentData().m_128365_("infusion_summoned_weapons", storage);
        // Slot 0 is emptied after the stack is copied into persistent data, so only the summoned
        // storage still holds the weapon.
        player.m_150109_().m_6836_(0, ItemStack.f_41583_);
        state.put(player.m_20148_(), InfusionCompat.seePlayer(server, player));
        // verify, expireMissing, verify follows the same pattern as autoDetection: the weapon must
        // still count after any missing time has been backdated.
        InfusionCompat.verify(server, state);
        expireMissing(server);
        state.put(player.m_20148_(), InfusionCompat.seePlayer(server, player));
        InfusionCompat.verify(server, state);
        FruitLimits.recount(server);
        check(held == 1 && FruitLimits.count(fruit) == 1,
                "a weapon put away by a summon stays counted");

        // discarded
        player.getPersistentData().m_128473_("infusion_summoned_weapons");
        state.put(player.m_20148_(), InfusionCompat.seePlayer(server, player));
        InfusionCompat.verify(server, state);
        expireMissing(server);
        InfusionCompat.verify(server, state);
        FruitLimits.recount(server);
        check(FruitLimits.count(fruit) == 0, "a weapon gone from an online player is freed");
    }

    /** A weapon cleared from an offline player's inventory is freed when their
     *  data is scanned. */
    private static void offlineCleared(MinecraftServer server, ItemStack template, ResourceLocation fruit,
                                       List<File> files) throws Exception {
        UUID player = UUID.fromString("00000000-0000-0000-0000-0000000000fc");
        ItemStack w = infused(template, fruit);
        // the weapon once was at that player's ...
        InfusionCompat.see(server, w, InfusionCompat.Location.container(server.m_129783_(), BlockPos.f_121853_, false));
        FruitUsersData.WeaponRecord record = FruitUsersData.get(server).weapons().get(InfusionCompat.weaponId(w.m_41783_()));
        record.place = FruitUsersData.WeaponRecord.Place.PLAYER;
        record.owner = player;
        // ... but their file now says empty
        File file = new File(server.m_129843_(LevelResource.f_78176_).toFile(), player + ".dat");
        files.add(file);
        CompoundTag nbt = new CompoundTag();
        nbt.m_128365_("Inventory", new ListTag());
        NbtIo.m_128944_(nbt, file);
        FruitLimits.recount(server);
        int before = FruitLimits.count(fruit);
        PlayerDataScanner.scan(server);
        FruitLimits.recount(server);
        check(before == 1 && FruitLimits.count(fruit) == 0,
                "a weapon cleared from an offline player is freed at start");
    }

    /** Weapons left unused for 4 days in a chest, a shulker box and on the ground
     *  free their fruit; the one on the ground crumbles at once, the others when found. */
    private static void unusedExpiry(MinecraftServer server, ServerLevel level, BlockPos chestPos,
                                     ItemStack template, ResourceLocation fruit) {
        level.m_46597_(chestPos, Blocks.f_50087_.m_49966_());
        ChestBlockEntity chest = (ChestBlockEntity) level.m_7702_(chestPos);
        InfusionCompat.Location inChest = InfusionCompat.Location.container(level, chestPos, true);
        // Three copies of the same fruit, each a separate weapon: one in chest slot 0, one inside
        // a shulker box in slot 1, and one on the ground.
        chest.m_6836_(0, infused(template, fruit));
        InfusionCompat.see(server, chest.m_8020_(0), inChest);

        ItemStack shulker = new ItemStack(Blocks.f_50456_);
        ListTag items = new ListTag();
        CompoundTag s = infused(template, fruit).m_41739_(new CompoundTag());
        s.m_128344_("Slot", (byte) 0);
        items.add(s);
        shulker.m_41698_("BlockEntityTag").m_128365_("Items", items);
        chest.m_6836_(1, shulker);
        InfusionCompat.see(server, chest.m_8020_(1), inChest);

        ItemEntity onGround = new ItemEntity(
                level, chestPos.m_123341_() + 0.5, chestPos.m_123342_() + 2, chestPos.m_123343_() + 0.5, infused(template, fruit));
        onGround.m_20242_(true);
        onGround.m_32062_();
        level.m_7967_(onGround);

        // only the weapons from this test, not whatever else got used up
        Set<UUID> mine = new HashSet<>();
        // Ids are collected by fruit before expiry, so the final check looks at this test's
        // weapons only in expiredWeapons.
        FruitUsersData.get(server).weapons().forEach((id, r) -> {
            if (r.fruit.equals(fruit)) mine.add(id);
        });
        FruitLimits.recount(server);
        int before = FruitLimits.count(fruit);

        // four days of not being used
        long fourDaysAgo = System.currentTimeMillis() - 4 * 24L * 60 * 60_000;
        // Only this test's weapons are backdated, so real players' weapons are not expired.
        FruitUsersData.get(server).weapons().forEach((id, r) -> {
            if (mine.contains(id)) r.lastUsed = fourDaysAgo;
        });
        InfusionCompat.tick(server);
        FruitLimits.recount(server);
        check(before == 3 && FruitLimits.count(fruit) == 0,
                "weapons unused for 4 days free their slots (" + before + " -> " + FruitLimits.count(fruit) + ")");
        check(!onGround.m_6084_(), "an expired weapon on the ground crumbles right away");

        // those in a chest and a shulker crumble when seen
        InfusionCompat.see(server, chest.m_8020_(0), inChest);
        InfusionCompat.see(server, chest.m_8020_(1), inChest);
        ListTag left = chest.m_8020_(1)
                .m_41698_("BlockEntityTag").m_128437_("Items", 10);
        // A weapon crumbled inside the shulker box shows as either an emptied Items list or a
        // first entry that reads back as an empty stack.
        boolean inShulker = left.isEmpty() || ItemStack.m_41712_(left.m_128728_(0)).m_41619_();
        check(chest.m_8020_(0).m_41619_(),
                "an expired weapon in a chest crumbles when found");
        check(inShulker, "an expired weapon inside a shulker box crumbles when found");
        check(mine.stream().noneMatch(FruitUsersData.get(server).expiredWeapons()::containsKey),
                "crumbled weapons are taken off the expired list");

        chest.m_6211_();
        level.m_7471_(chestPos, false);
    }

    /** Backdates missing weapons so they have been missing for an hour. */
    private static void expireMissing(MinecraftServer server) {
        long past = System.currentTimeMillis() - 3_600_000L; // an hour ago
        for (FruitUsersData.WeaponRecord r : FruitUsersData.get(server).weapons().values()) {
            // missingSince 0 marks a weapon that is not missing; such records are left as they
            // are.
            if (r.missingSince != 0) {
                r.missingSince = past;
                // last seen before that, so it may be expired
                r.lastSeen = Math.min(r.lastSeen, past - 1);
            }
        }
    }

    /** Any Infusion-supported weapon serves as template. */
    private static ItemStack findSupportedWeapon() {
        // Goes through the item registry in its own order and returns a new one-item stack of the
        // first supported item; scenarios always copy it, never change it.
        for (Item item : ForgeRegistries.ITEMS) {
            ItemStack stack = new ItemStack(item);
            if (InfusionWeapons.isSupported(stack)) return stack;
        }
        throw new IllegalStateException("no weapon Infusion no Mi supports");
    }
}
