/*
 * Runs a live, ordered series of checks against a running server. It first rolls the wooden box
 * loot table to pick the fruit it hands out most. It then fills that fruit's slots with fake users
 * and checks capping, the holder exemption, slot release, loot replacement, saving, offline
 * scanning, awakening limits and bans. Each check logs ok or FAIL and adds its text to one shared
 * failure list. The steps share FruitUsersData, FruitLimits counts and LimitsConfig, so each
 * relies on the recount before it and undoes what it changed.
 */
package com.jallavex.limits;

import com.jallavex.DevilFruitLimits;
import com.jallavex.compat.AwakenCompat;
import com.jallavex.config.LimitsConfig;
import com.jallavex.data.FruitUsersData;
import com.jallavex.data.PlayerDataScanner;
import com.mojang.authlib.GameProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

import xyz.pixelatedw.mineminenomi.api.helpers.DevilFruitHelper;
import xyz.pixelatedw.mineminenomi.data.entity.devilfruit.DevilFruitCapability;
import xyz.pixelatedw.mineminenomi.data.world.OneFruitWorldData;
import xyz.pixelatedw.mineminenomi.items.AkumaNoMiItem;

/**
 * Dev-only end-to-end test of the limit, awakening and ban behaviour. The
 * results are logged, and the server is stopped when it is done.
 */
public final class DevSelfTest {

    /**
     * Rolled both to choose the test fruit and to prove that capped or banned fruits stop coming
     * out.
     */
    private static final ResourceLocation WOODEN_BOX =
            new ResourceLocation("mineminenomi", "dfboxes/wooden_box");

    private DevSelfTest() {
    }

    public static void run(MinecraftServer server) {
        List<String> failures = new ArrayList<>();
        // Catching Throwable turns a crash into one more failure, so the summary is still logged
        // and the server still stops.
        try {
            runChecks(server, failures);
        } catch (Throwable t) {
            DevilFruitLimits.LOGGER.error("[SELFTEST] crashed", t);
            failures.add("crashed: " + t);
        }
        if (failures.isEmpty()) {
            DevilFruitLimits.LOGGER.info("[SELFTEST] PASS");
        } else {
            failures.forEach(f -> DevilFruitLimits.LOGGER.error("[SELFTEST] FAIL: {}", f));
        }
        // Reached on pass, fail and crash alike, so a dev run always ends here.
        server.m_7570_(false);
    }

    /**
     * Every check is logged as it happens; only failing descriptions are kept for the summary.
     */
    private static void check(List<String> failures, boolean ok, String what) {
        DevilFruitLimits.LOGGER.info("[SELFTEST] {} {}", ok ? "ok  " : "FAIL", what);
        if (!ok) failures.add(what);
    }

    private static void runChecks(MinecraftServer server, List<String> failures) throws Exception {
        ServerLevel level = server.m_129783_();
        LootTable box = server.m_278653_().m_278676_(WOODEN_BOX);

        // Find out which fruit the wooden box hands out most often.
        Map<Item, Integer> seen = new HashMap<>();
        // The most frequent fruit is chosen so that the later 300 clean rolls say something. For
        // example, if fruit A came out 12 times and B 5 times, A is capped, and A no longer
        // appearing shows the cap at work.
        for (int i = 0; i < 200; i++)
            for (ItemStack stack : roll(box, level))
                if (stack.m_41720_() instanceof AkumaNoMiItem)
                    seen.merge(stack.m_41720_(), 1, Integer::sum);
        check(failures, !seen.isEmpty(), "the wooden box gives fruits");
        // Without a fruit from the box the rest has no target, so the test ends after recording
        // that failure.
        if (seen.isEmpty()) return;
        AkumaNoMiItem target = (AkumaNoMiItem) seen.entrySet().stream()
                .max(Map.Entry.comparingByValue()).get().getKey();
        ResourceLocation key = target.getRegistryKey();
        DevilFruitLimits.LOGGER.info("[SELFTEST] Capping {} (tier {}), seen {} times in 200 box rolls",
                key, target.getTier(), seen.get(target));

        ServerPlayerHolder eater = new ServerPlayerHolder(server, "SelfTestEater");
        // Counts are refreshed before the first canEat, so they match the stored data.
        FruitLimits.recount(server);
        check(failures, LimitsEvents.canEat(eater.player, target), "a free fruit can be eaten");

        // Fill it up with fake users, as if they had been loaded from disk.
        FruitUsersData data = FruitUsersData.get(server);
        List<UUID> fakes = new ArrayList<>();
        // Adds exactly limitFor(key) users. With a limit of 3 this creates SelfTest0 to SelfTest2,
        // and count must then equal 3 and the fruit must be capped.
        for (int i = 0; i < LimitsConfig.limitFor(key); i++) {
            UUID fake = UUID.randomUUID();
            fakes.add(fake);
            data.getOrCreate(fake, "SelfTest" + i).fruits.add(key);
        }
        // Users were added straight to the data, so counts are read back only after a recount.
        FruitLimits.recount(server);
        check(failures, FruitLimits.isCapped(server, key), "fruit is capped after " + fakes.size() + " users");
        check(failures, FruitLimits.count(key) == fakes.size(), "count is " + fakes.size() + " (got " + FruitLimits.count(key) + ")");
        check(failures, !LimitsEvents.canEat(eater.player, target), "a full fruit can't be eaten");

        // The fruit's own user can keep it.
        DevilFruitCapability.get(eater.player).ifPresent(df -> df.setDevilFruit(target));
        // track records the eater's new fruit, so after the recount the count is one over the
        // fakes, yet the eater may still eat it.
        FruitLimits.track(eater.player);
        FruitLimits.recount(server);
        check(failures, LimitsEvents.canEat(eater.player, target), "the fruit's own user isn't blocked");
        check(failures, FruitLimits.count(key) == fakes.size() + 1,
                "an online user counts (got " + FruitLimits.count(key) + ")");

        // Losing the fruit frees the slot.
        FruitLimits.removeFruit(eater.player, "self test");
        FruitLimits.track(eater.player);
        FruitLimits.recount(server);
        check(failures, FruitLimits.fruitsOf(eater.player).isEmpty(), "removeFruit takes the fruit away");
        check(failures, FruitLimits.count(key) == fakes.size(), "removing the fruit frees its slot");

        // The box must never hand out the capped fruit again.
        AkumaNoMiItem picked = DevilFruitHelper.findAvailableOneFruit(level, target);
        check(failures, picked != target, "findAvailableOneFruit doesn't hand out the capped fruit (got "
                + (picked == null ? "nothing" : picked.getRegistryKey()) + ")");
        check(failures, picked == null || picked.getTier() == target.getTier(), "the replacement has the same tier");

        OneFruitWorldData oneFruit = OneFruitWorldData.get();
        // A missing OneFruitWorldData is accepted, since there is no availability to check.
        check(failures, oneFruit == null || !oneFruit.isFruitAvailable(key), "isFruitAvailable is false for a capped fruit");

        int fruitsOut = 0;
        boolean leaked = false;
        // The loop stops at the first leak. fruitsOut must end above zero, so the cap has not
        // emptied the box of fruits altogether.
        for (int i = 0; i < 300 && !leaked; i++) {
            for (ItemStack stack : roll(box, level)) {
                if (stack.m_41720_() == target) { leaked = true; break; }
                if (stack.m_41720_() instanceof AkumaNoMiItem) fruitsOut++;
            }
        }
        check(failures, !leaked, "300 box rolls never give the capped fruit (" + fruitsOut + " other fruits)");
        check(failures, fruitsOut > 0, "the box still gives other fruits");

        // The users must be part of the saved data.
        CompoundTag saved = data.m_7176_(new CompoundTag());
        check(failures, saved.m_128469_("Users").m_128441_(fakes.get(0).toString()), "users are written to disk");

        // An offline player's fruit is found in their player data file.
        File dir = server.m_129843_(LevelResource.f_78176_).toFile();
        dir.mkdirs();
        // A fixed UUID gives a known file name, so the finally block can delete exactly this file.
        UUID offline = UUID.fromString("00000000-0000-0000-0000-0000000000fe");
        File offlineFile = new File(dir, offline + ".dat");
        ResourceLocation mera = new ResourceLocation("mineminenomi", "mera_mera_no_mi");
        try {
            CompoundTag nbt = new CompoundTag();
            CompoundTag caps = new CompoundTag();
            CompoundTag devilFruit = new CompoundTag();
            devilFruit.m_128359_("devilFruit", mera.toString());
            caps.m_128365_("mineminenomi:devil_fruit", devilFruit);
            nbt.m_128365_("ForgeCaps", caps);
            NbtIo.m_128944_(nbt, offlineFile);

            // Comparing against the count before the scan makes existing mera users irrelevant:
            // only one more is expected.
            int before = FruitLimits.count(mera);
            PlayerDataScanner.scan(server);
            FruitLimits.recount(server);
            check(failures, FruitLimits.count(mera) == before + 1, "an offline player's fruit counts after a scan");
        } finally {
            offlineFile.delete();
            data.users().remove(offline);
        }

        // Awakening: limited slots per fruit, plus a server-wide total.
        UUID firstAwakened = UUID.randomUUID();
        UUID secondAwakened = UUID.randomUUID();
        ResourceLocation awakenFruit = new ResourceLocation("mineminenomi", "gomu_gomu_no_mi");
        ResourceLocation otherFruit = new ResourceLocation("mineminenomi", "mera_mera_no_mi");
        // The starting total is kept so the server-wide limit can later be set exactly one above
        // it.
        int startTotal = AwakenCompat.total(server, null);
        // The configured limits are kept so they can be put back after the checks.
        int configuredTotal = LimitsConfig.AWAKEN_TOTAL_LIMIT.get();
        Integer awakenFruitLimit = LimitsConfig.parsedAwakenLimits().get(awakenFruit);
        Integer otherFruitLimit = LimitsConfig.parsedAwakenLimits().get(otherFruit);
        LimitsConfig.setAwakenLimit(awakenFruit, 1);

        check(failures, AwakenCompat.refusal(server, awakenFruit, secondAwakened) == null,
                "a free awakening can be taken");
        // This record holds the fruit and its awakening, filling the only slot of a limit of 1.
        FruitUsersData.UserRecord holder = data.getOrCreate(firstAwakened, "Awakened");
        holder.fruits.add(awakenFruit);
        holder.awakened.add(awakenFruit);
        check(failures, AwakenCompat.count(server, awakenFruit, null) == 1, "an awakened user holds a slot");
        check(failures, AwakenCompat.refusal(server, awakenFruit, secondAwakened) != null,
                "a full fruit can't be awakened by anyone else");
        check(failures, AwakenCompat.refusal(server, awakenFruit, firstAwakened) == null,
                "the slot's own holder isn't refused");
        check(failures, AwakenCompat.refusal(server, otherFruit, secondAwakened) == null,
                "another fruit's slots are separate");

        CompoundTag awakenSaved = data.m_7176_(new CompoundTag());
        check(failures, awakenSaved.m_128469_("Users").m_128469_(firstAwakened.toString())
                .m_128437_("Awakened", 8).size() == 1, "awakenings are written to disk");

        // An inactive holder frees the slot.
        holder.lastSeen = 0L;
        check(failures,
                LimitsConfig.INACTIVITY_DAYS.get() == 0
                        || AwakenCompat.refusal(server, awakenFruit, secondAwakened) == null,
                "an inactive holder frees the slot");
        holder.lastSeen = System.currentTimeMillis();

        LimitsConfig.setAwakenLimit(awakenFruit, 2);
        check(failures, AwakenCompat.refusal(server, awakenFruit, secondAwakened) == null,
                "raising the limit opens a slot");

        // A limit of 0 must refuse even with no holder; the per-fruit setting is then put back.
        LimitsConfig.setAwakenLimit(otherFruit, 0);
        check(failures, AwakenCompat.refusal(server, otherFruit, secondAwakened) != null,
                "a limit of 0 means the fruit never awakens");
        LimitsConfig.setAwakenLimit(otherFruit, otherFruitLimit);

        // The holder's awakening raises the total to the limit. For example, a start of 0 gives a
        // limit of 1, which the holder reaches, so the second player is refused even though gomu
        // now allows 2.
        LimitsConfig.AWAKEN_TOTAL_LIMIT.set(startTotal + 1);
        check(failures, AwakenCompat.refusal(server, awakenFruit, secondAwakened) != null,
                "the server-wide total applies to every fruit");
        LimitsConfig.AWAKEN_TOTAL_LIMIT.set(configuredTotal);

        // The awakened entry stays, but without the fruit it must no longer count.
        holder.fruits.remove(awakenFruit);
        check(failures, AwakenCompat.count(server, awakenFruit, null) == 0,
                "losing the fruit frees its awakening");
        LimitsConfig.setAwakenLimit(awakenFruit, awakenFruitLimit);

        data.users().remove(firstAwakened);

        // With every fake gone and recounted, only real holders remain, so the fruit must be below
        // its cap.
        fakes.forEach(data.users()::remove);
        FruitLimits.recount(server);
        check(failures, !FruitLimits.isCapped(server, key), "with its users gone the fruit is free again");

        // A banned fruit is capped for everything and can't reach anyone.
        LimitsConfig.setBanned(key, true);
        check(failures, LimitsConfig.isBanned(key) && FruitLimits.isCapped(server, key)
                        && !LimitsEvents.canEat(eater.player, target),
                "a banned fruit can't be eaten and counts as capped");
        boolean bannedLeaked = false;
        for (int i = 0; i < 300 && !bannedLeaked; i++)
            for (ItemStack stack : roll(box, level))
                bannedLeaked |= stack.m_41720_() == target;
        check(failures, !bannedLeaked, "300 box rolls never give the banned fruit");

        // ...including from whoever already holds it.
        DevilFruitCapability.get(eater.player).ifPresent(df -> df.setDevilFruit(target));
        // Puts the fruit both in the eater and in inventory slot 3, so strip and purge each have
        // one to remove.
        eater.player.m_150109_().m_6836_(3, new ItemStack(target));
        boolean stripped = FruitBans.strip(eater.player);
        int purged = FruitBans.purge(eater.player);
        check(failures, stripped && FruitLimits.fruitsOf(eater.player).isEmpty(),
                "whoever ate a banned fruit loses it");
        check(failures, purged == 1 && eater.player.m_150109_().m_8020_(3).m_41619_(),
                "a banned fruit in the pack is removed");

        // The join event is posted directly. It passes if the drop is cancelled or now holds
        // another item.
        ItemEntity dropped = new ItemEntity(level, 0, 100, 0, new ItemStack(target));
        EntityJoinLevelEvent join = new EntityJoinLevelEvent(dropped, level);
        FruitBans.onJoin(join);
        check(failures, join.isCanceled() || dropped.m_32055_().m_41720_() != target,
                "a banned fruit dropped in the world becomes another (or nothing)");

        LimitsConfig.setBanned(key, false);
        check(failures, !LimitsConfig.isBanned(key) && LimitsEvents.canEat(eater.player, target),
                "lifting the ban puts the fruit back");

        // The fakes and the eater's own record are removed and saved, so no test users stay on
        // disk.
        fakes.forEach(data.users()::remove);
        data.users().remove(eater.player.m_20148_());
        FruitUsersData.saveNow(server);
        FruitLimits.recount(server);
    }

    /**
     * Each call is an independent roll of the table, returning whatever stacks it produced.
     */
    private static List<ItemStack> roll(LootTable table, ServerLevel level) {
        return table.m_287195_(new LootParams.Builder(level).m_287235_(LootContextParamSets.f_81410_));
    }

    /** The fake player that plays the eater throughout the test. */
    private static final class ServerPlayerHolder {
        final FakePlayer player;

        ServerPlayerHolder(MinecraftServer server, String name) {
            // The UUID comes from the name's bytes, so the same name gives the same fake player on
            // every run.
            this.player = FakePlayerFactory.get(server.m_129783_(),
                    new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        }
    }
}
