/*
 * Tracks how many holders each devil fruit has and enforces per-fruit limits. recount builds a
 * cached count per fruit from the persisted records of active players, plus the per-fruit totals
 * from infusion weapons. count, countExcluding, canObtain and isCapped compare that cache against
 * the configured limits and bans, and replaceIfCapped uses isCapped to swap a full fruit for a
 * free one. track writes a player's current fruits into the persisted data but leaves the cache as
 * it is, so the cache changes only on the next recount. beginReleasing and endReleasing set a
 * per-thread player whose own fruit isCapped ignores, and removeFruit strips a player's fruit,
 * abilities and ability modifiers.
 */
package com.jallavex.limits;

import com.jallavex.compat.AwakenCompat;
import com.jallavex.compat.InfusionCompat;
import com.jallavex.config.LimitsConfig;
import com.jallavex.data.FruitUsersData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

import xyz.pixelatedw.mineminenomi.abilities.FlyAbility;
import xyz.pixelatedw.mineminenomi.api.abilities.AbilityAttributeModifier;
import xyz.pixelatedw.mineminenomi.api.abilities.AbilityCategory;
import xyz.pixelatedw.mineminenomi.api.helpers.AbilityHelper;
import xyz.pixelatedw.mineminenomi.config.ServerConfig;
import xyz.pixelatedw.mineminenomi.data.entity.ability.AbilityCapability;
import xyz.pixelatedw.mineminenomi.data.entity.ability.IAbilityData;
import xyz.pixelatedw.mineminenomi.data.entity.devilfruit.DevilFruitCapability;
import xyz.pixelatedw.mineminenomi.data.entity.devilfruit.IDevilFruit;
import xyz.pixelatedw.mineminenomi.data.entity.haki.HakiCapability;
import xyz.pixelatedw.mineminenomi.data.world.OneFruitWorldData;
import xyz.pixelatedw.mineminenomi.handlers.ability.ProgressionHandler;
import xyz.pixelatedw.mineminenomi.init.ModFruits;
import xyz.pixelatedw.mineminenomi.init.ModNetwork;
import xyz.pixelatedw.mineminenomi.init.ModValues;
import xyz.pixelatedw.mineminenomi.items.AkumaNoMiItem;
import xyz.pixelatedw.mineminenomi.packets.server.SSyncAbilityDataPacket;
import xyz.pixelatedw.mineminenomi.packets.server.SSyncDevilFruitPacket;

/**
 * A limit-logika: hány játékosnak (+ infusion fegyvernek) van meg helye — és
 * egy-egy ember hogyan szabadítsa el a gyümölcsét.
 */
public final class FruitLimits {

    /**
     * Kept as a long so that days * DAY_MILLIS is computed in long arithmetic. For example, 30
     * days gives 2,592,000,000, which is above Integer.MAX_VALUE.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /** Ha be van állítva: ennek a játékosnak most ne számítson a gyümölcse. */
    private static final ThreadLocal<UUID> RELEASING = new ThreadLocal<>();

    /** Cache-elt számok, a recount tölti fel. */
    private static Map<ResourceLocation, Integer> counts = Collections.emptyMap();

    private FruitLimits() {
    }

    /** Kiszámolja a használati számokat az adatbázisból + infusion fegyverekből. */
    public static void recount(final MinecraftServer server) {
        FruitUsersData data = FruitUsersData.get(server);
        // Counts go into a fresh map that replaces the cache only at the end, so counts() never
        // returns a map that this method is still filling.
        Map<ResourceLocation, Integer> newCounts = new HashMap<>();
        long now = System.currentTimeMillis();
        data.users().forEach((uuid, record) -> {
            // Inactive users are skipped without deleting their record, so their fruits stop
            // taking a slot until they become active again.
            if (!isActive(server, uuid, record, now))
                return;
            // Each fruit of an active user adds 1. For example, two active users holding the same
            // fruit give it a count of 2.
            record.fruits.forEach(fruit -> newCounts.merge(fruit, 1, Integer::sum));
        });
        // The weapon totals are already per-fruit numbers, so they are added directly on top of
        // the player counts.
        InfusionCompat.weaponUsers(server).forEach((fruit, users) -> newCounts.merge(fruit, users, Integer::sum));
        // A fruit with no active holder is absent from the new map, and count() then reports 0 for
        // it.
        counts = newCounts;
    }

    /**
     * Returns the cached map itself rather than a copy; recount replaces it as a whole instead of
     * editing it.
     */
    public static Map<ResourceLocation, Integer> counts() {
        return counts;
    }

    public static int count(ResourceLocation fruit) {
        return counts.getOrDefault(fruit, 0);
    }

    /**
     * Removes the player's own slot so that a fruit they already hold does not block them. For
     * example, with limit 1 and the one counted holder being this player, the result is 0. The
     * subtraction only happens when recount would have counted the record, that is, when the
     * player is active.
     */
    public static int countExcluding(MinecraftServer server, ResourceLocation fruit, @Nullable UUID player) {
        int total = count(fruit);
        if (player != null) {
            FruitUsersData.UserRecord record = FruitUsersData.get(server).users().get(player);
            if (record != null && record.fruits.contains(fruit)
                    && isActive(server, player, record, System.currentTimeMillis()))
                total--;
        }
        return total;
    }

    /** Aktívnak számít-e: online van, vagy {@code inactivityDays} napon belül
     *  látott. 0 = mindenki aktív. */
    public static boolean isActive(MinecraftServer server, UUID uuid, FruitUsersData.UserRecord record, long now) {
        // A value of zero or below makes every user active. Otherwise a gap equal to exactly days
        // * DAY_MILLIS still counts as active, because the test is <=.
        int days = LimitsConfig.INACTIVITY_DAYS.get();
        return days <= 0 || server.m_6846_().m_11259_(uuid) != null
                || now - record.lastSeen <= days * DAY_MILLIS;
    }

    /** Lejárt-e az inaktivitási idő. */
    public static boolean wasInactive(FruitUsersData.UserRecord record, long now) {
        int days = LimitsConfig.INACTIVITY_DAYS.get();
        // Applies the same time test as isActive but without the online check. It is false
        // whenever days <= 0, and a gap equal to the window is not yet inactive.
        return days > 0 && now - record.lastSeen > days * DAY_MILLIS;
    }

    /** Szerezheti-e meg {@code player} az adott gyümölcsöt. */
    public static boolean canObtain(MinecraftServer server, ResourceLocation fruit, @Nullable UUID player) {
        // A banned fruit is never obtainable. Otherwise the count, minus the player's own holding,
        // must be strictly below the limit; for example, a limit of 2 with 2 other holders means
        // no.
        return !LimitsConfig.isBanned(fruit) && countExcluding(server, fruit, player) < LimitsConfig.limitFor(fruit);
    }

    /** Tele van-e a gyümölcs; a RELEASING-ben beállított játékos saját
     *  gyümölcse nem számít bele. */
    public static boolean isCapped(MinecraftServer server, ResourceLocation fruit) {
        // Excludes this thread's RELEASING player, so inside a beginReleasing/endReleasing pair
        // that player's own fruit does not make it look full. Outside such a pair, nobody is
        // excluded.
        return !canObtain(server, fruit, RELEASING.get());
    }

    /** Doboz-szűréshez: capelt gyümölcs helyett egy azonos tierű szabad
     *  gyümölcsöt ad, ha nincs ilyen, bármilyen szabadot. Ha a reroll ki van
     *  kapcsolva, vagy nincs szabad gyümölcs, null. */
    @Nullable
    public static AkumaNoMiItem replaceIfCapped(AkumaNoMiItem fruit, RandomSource random) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no running server, or when the fruit is still free, the original fruit is returned
        // unchanged.
        if (server == null || !isCapped(server, fruit.getRegistryKey()))
            return fruit;
        // With rerolling disabled, a capped fruit yields null.
        if (!LimitsConfig.REROLL_CAPPED_FRUITS.get())
            return null;
        // The first candidate pool holds every registered fruit of the same tier that is not
        // capped. The capped fruit itself never qualifies.
        List<AkumaNoMiItem> available = ModValues.DEVIL_FRUITS.stream()
                .filter(other -> other.getTier() == fruit.getTier() && !isCapped(server, other.getRegistryKey()))
                .collect(Collectors.toList());
        if (available.isEmpty()) // nincs azonos tierű: bármelyik szabad gyümölcs jó
            available = ModValues.DEVIL_FRUITS.stream()
                    .filter(other -> !isCapped(server, other.getRegistryKey()))
                    .collect(Collectors.toList());
        // Picks one candidate by a random index below the list size. The result is null only when
        // every fruit is capped.
        return available.isEmpty() ? null : available.get(random.m_188503_(available.size()));
    }

    /**
     * Must be followed by endReleasing on the same thread. Otherwise the value stays set and keeps
     * excluding this player from later isCapped checks on that thread.
     */
    public static void beginReleasing(UUID player) {
        RELEASING.set(player);
    }

    public static void endReleasing() {
        RELEASING.remove();
    }

    /** A játékos jelenlegi gyümölcsei, a Yami erővel együtt. */
    public static Set<ResourceLocation> fruitsOf(Player player) {
        // The set is empty when the player has no devil fruit capability and no fruit.
        Set<ResourceLocation> fruits = new HashSet<>();
        DevilFruitCapability.get(player).ifPresent(devilFruit -> {
            devilFruit.getDevilFruit().ifPresent(fruits::add);
            if (devilFruit.hasYamiPower())
                // A Yami erő külön jelző, nem a fő gyümölcs része.
                fruits.add(ModFruits.YAMI_YAMI_NO_MI.get().getRegistryKey());
        });
        return fruits;
    }

    /**
     * A játékos nevét, utolsó látását és aktuális gyümölcseit (az ébredt
     * gyümölccsel együtt) a perzisztenciába írja.
     *
     * @return változtak-e a gyümölcsei vagy az ébredt gyümölcse
     */
    public static boolean track(ServerPlayer player) {
        FruitUsersData data = FruitUsersData.get(player.f_8924_);
        // For an existing record the next line still overwrites the name, so a changed profile
        // name is picked up.
        FruitUsersData.UserRecord record = data.getOrCreate(player.m_20148_(), player.m_36316_().getName());
        record.name = player.m_36316_().getName();
        // Refreshed on every call; isActive and wasInactive measure against this value.
        record.lastSeen = System.currentTimeMillis();
        Set<ResourceLocation> current = fruitsOf(player);
        // Set equality ignores order, and the stored set is replaced only when the contents
        // differ. For example, a player who lost their fruit gets an empty set.
        boolean changed = !record.fruits.equals(current);
        if (changed) {
            record.fruits.clear();
            record.fruits.addAll(current);
        }
        // The awakened-fruit change is ORed in, so a change of either kind returns true.
        changed |= AwakenCompat.track(player, record);
        data.m_77762_();
        // track does not refresh the cached counts; that only happens in recount.
        return changed;
    }

    public static Component fruitName(ResourceLocation fruit) {
        Item item = ForgeRegistries.ITEMS.getValue(fruit);
        // Any id that does not resolve to an AkumaNoMiItem is shown as a component built from the
        // id's string form.
        return item instanceof AkumaNoMiItem akumaNoMi ? akumaNoMi.getDevilFruitName() : Component.m_237113_(fruit.toString());
    }

    /** A gyümölcs felhasználóinak és infusion fegyvereinek nevei, rendezve. */
    public static List<String> userNames(MinecraftServer server, ResourceLocation fruit) {
        List<String> names = new ArrayList<>();
        long now = System.currentTimeMillis();
        FruitUsersData.get(server).users().forEach((uuid, record) -> {
            if (record.fruits.contains(fruit)) {
                // Unlike recount, inactive holders are listed too, with an " (inactive)" suffix.
                names.add(record.name + (isActive(server, uuid, record, now) ? "" : " (inactive)"));
            }
        });
        // Weapon names come from the persisted weapons map rather than from the weaponUsers totals
        // that recount adds.
        if (InfusionCompat.countsWeapons()) {
        	FruitUsersData.get(server).weapons().forEach((id, weapon) -> {
        		if (weapon.fruit.equals(fruit)) {
        			// Labels use the first 8 characters of the id's string form.
        			names.add("infused weapon #" + id.toString().substring(0, 8) + " (" + weapon.holder + ")");
        		}
        	});
        }
        // Names are sorted as plain strings, so weapon entries and player names end up mixed in
        // natural String order.
        Collections.sort(names);
        return names;
    }

    /**
     * Elveszi a játékos gyümölcsét a hozzá tartozó képességekkel együtt, és
     * jelzi a OneFruit adatnak, ha az egyszerű one-fruit logika aktív.
     */
    public static void removeFruit(ServerPlayer player, String reason) {
        Optional<IDevilFruit> devilFruitData = DevilFruitCapability.get(player);
        Optional<IAbilityData> abilityData = AbilityCapability.get(player);
        // If either capability is missing, nothing is changed.
        if (devilFruitData.isEmpty() || abilityData.isEmpty())
            return;
        IDevilFruit devilFruit = devilFruitData.get();
        IAbilityData abilities = abilityData.get();
        OneFruitWorldData oneFruit = OneFruitWorldData.get();
        // This must run before removeDevilFruit, because it reads the current fruit and the Yami
        // flag.
        if (oneFruit != null && ServerConfig.hasOneFruitPerWorldSimpleLogic()) {
            devilFruit.getDevilFruit().ifPresent(fruit -> oneFruit.lostOneFruit(fruit, player, reason));
            // Yami is reported as its own fruit, the same way fruitsOf lists it.
            if (devilFruit.hasYamiPower())
                oneFruit.lostOneFruit(ModFruits.YAMI_YAMI_NO_MI.get().getRegistryKey(), player, reason);
        }
        devilFruit.removeDevilFruit();
        devilFruit.clearMorphs();
        devilFruit.setAwakenedFruit(false);
        // Checked before the passive abilities are cleared below, since clearing them would hide
        // an active fly ability.
        boolean wasFlying = !abilities.getPassiveAbilities(ability -> ability instanceof FlyAbility && !((FlyAbility) ability).isPaused()).isEmpty();
        if (wasFlying && !player.m_7500_() && !player.m_5833_()) {
            // Aktív repülő képesség esetén a repülést is elvesszük.
            player.m_150110_().f_35936_ = false;
            player.m_150110_().f_35935_ = false;
            // Sends the updated flight flags to this player's client.
            player.f_8906_.m_9829_(new ClientboundPlayerAbilitiesPacket(player.m_150110_()));
        }
        abilities.clearUnlockedAbilities(AbilityCategory.DEVIL_FRUITS.isCorePartofCategory());
        abilities.clearPassiveAbilities(AbilityCategory.DEVIL_FRUITS.isAbilityPartofCategory());
        abilities.clearEquippedAbilities(AbilityCategory.DEVIL_FRUITS.isAbilityPartofCategory());
        ProgressionHandler.checkForRacialUnlocks(player);
        HakiCapability.get(player).ifPresent(haki -> haki.setHakiOveruse(0));
        // The sync packets go out after the fruit and ability data have been changed, so clients
        // receive the final state.
        ModNetwork.sendToAllTrackingAndSelf(new SSyncDevilFruitPacket(player), player);
        ModNetwork.sendToAllTrackingAndSelf(new SSyncAbilityDataPacket(player), player);
        ForgeRegistries.ATTRIBUTES.forEach(attribute -> {
            AttributeInstance instance = player.m_21051_(attribute);
            if (instance != null)
            	// csak a képességek attribútum-módosítóit vesszük le
            	new ArrayList<>(instance.m_22122_()).stream()
            	.filter(AbilityAttributeModifier.class::isInstance)
            	.forEach(instance::m_22130_);
        });
        // The always-true filter re-enables every ability the player has left.
        AbilityHelper.enableAbilities(player, ability -> true);
    }
}
