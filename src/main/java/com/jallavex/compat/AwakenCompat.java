/*
 * Enforces per-fruit and server-wide caps on awakened Devil Fruit users, and serves the awaken
 * admin commands. Counts come from scanning every user record in FruitUsersData and keeping only
 * those FruitLimits.isActive accepts at one instant. refusal turns those counts and LimitsConfig
 * into a message, or null when the awakening is allowed. refuseBegin and refuseAwaken share that
 * check through refused. The FORCED map lets one awakening pass just after a forced start, and the
 * TOLD map throttles how often a refused player is messaged. track and awakened keep the recorded
 * awakened fruits in step with the player's capability.
 */
package com.jallavex.compat;

import com.jallavex.config.LimitsConfig;
import com.jallavex.data.FruitUsersData;
import com.jallavex.limits.FruitLimits;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import xyz.pixelatedw.mineminenomi.data.entity.devilfruit.DevilFruitCapability;

/**
 * Per-fruit and total awakening limits, counted from the awakened fruits recorded in
 * {@link FruitUsersData}.
 */
public final class AwakenCompat {
    private AwakenCompat() {
    }

    /** Re-chat after this often while someone keeps trying to awaken a limit-locked fruit. */
    private static final long TELL_EVERY = 5 * 60000L;

    /** An awakening coming within this window after a forced awakening start is
     *  waved through instead of being checked again. */
    private static final long FORCE_WINDOW = 15_000L;

    /**
     * Milliseconds when each player was last sent a refusal message; concurrent, and entries are
     * never removed here.
     */
    private static final Map<UUID, Long> TOLD = new ConcurrentHashMap<>();
    /**
     * Milliseconds of each player's last forced start, written by refuseBegin and consumed by the
     * next refuseAwaken.
     */
    private static final Map<UUID, Long> FORCED = new ConcurrentHashMap<>();

    /** Active players recorded awakened of {@code fruit}, excluding the player {@code except} themselves. */
    public static int count(MinecraftServer server, ResourceLocation fruit, @Nullable UUID except) {
        // Taken once so every record is judged active or not against the same instant.
        long now = System.currentTimeMillis();
        int count = 0;
        for (Map.Entry<UUID, FruitUsersData.UserRecord> entry
                : FruitUsersData.get(server).users().entrySet()) {
            FruitUsersData.UserRecord record = entry.getValue();
            // An awakening only counts while the record still lists the fruit as held, so a player
            // who lost the fruit frees the slot. A null except matches no key, so everyone is
            // counted.
            if (!entry.getKey().equals(except)
                    && record.awakened.contains(fruit) && record.fruits.contains(fruit)
                    && FruitLimits.isActive(server, entry.getKey(), record, now)) {
                count++;
            }
        }
        return count;
    }

    /** Active players recorded awakened of anything, excluding the player {@code except} themselves. */
    public static int total(MinecraftServer server, @Nullable UUID except) {
        long now = System.currentTimeMillis();
        int count = 0;
        for (Map.Entry<UUID, FruitUsersData.UserRecord> entry
                : FruitUsersData.get(server).users().entrySet()) {
            FruitUsersData.UserRecord record = entry.getValue();
            // Counts players, not fruits: a record with any awakened fruit still held adds one,
            // as in count.
            if (!entry.getKey().equals(except) && record.awakened.stream().anyMatch(record.fruits::contains)
                    && FruitLimits.isActive(server, entry.getKey(), record, now)) {
                count++;
            }
        }
        return count;
    }

    /**
     * The refusal message when {@code player} may NOT awaken {@code fruit} as of now,
     * or {@code null} when the awakening is allowed.
     */
    @Nullable
    public static Component refusal(MinecraftServer server, ResourceLocation fruit, UUID player) {
        // With the feature switched off, nothing is ever refused.
        if (!LimitsConfig.AWAKEN_COMPAT.get()) return null;

        int limit = LimitsConfig.awakenLimitFor(fruit);
        // A limit of 0 blocks the fruit outright, before any counting.
        if (limit == 0) {
            return FruitLimits.fruitName(fruit).m_6881_()
                    .m_130946_(" can't be awakened on this server.");
        }
        // The asking player is left out so their own record never counts against them. With a
        // limit of 2, two other active holders mean refusal, while one other holder plus the asker
        // is allowed.
        if (count(server, fruit, player) >= limit) {
            return Component.m_237113_("Your fruit stirs, but every awakening of ")
                    .m_7220_(FruitLimits.fruitName(fruit))
                    .m_130946_(" is taken.");
        }
        int most = LimitsConfig.AWAKEN_TOTAL_LIMIT.get();
        // Zero or a negative value means there is no server-wide cap.
        if (most > 0 && total(server, player) >= most) {
            return Component.m_237113_("Your fruit stirs, but this server already has all"
                    + " the awakened users it allows.");
        }
        return null;
    }

    /**
     * Decide the fate of the start of an awakening. A forced start is never refused; its
     * time is recorded instead. Returns true when refused, with the limit message already sent.
     */
    public static boolean refuseBegin(ServerPlayer player, boolean forced) {
        if (forced) {
            // A forced start is never checked; its time lets the awakening that follows skip the
            // check.
            FORCED.put(player.m_20148_(), System.currentTimeMillis());
            return false;
        }
        return refused(player);
    }

    /**
     * Returns true to cancel a player's awakening. An awakening shortly after a forced start
     * is waved through.
     */
    public static boolean refuseAwaken(ServerPlayer player) {
        // Removed even when stale, so one forced start covers at most one awakening. A start at t
        // lets an awakening at t+10s through, but one at t+20s is checked normally.
        Long forced = FORCED.remove(player.m_20148_());
        if (forced != null && System.currentTimeMillis() - forced <= FORCE_WINDOW) return false;
        return refused(player);
    }

    private static boolean refused(ServerPlayer player) {
        ResourceLocation fruit = fruitOf(player);
        // A player without a fruit has nothing to refuse.
        Component why = fruit == null ? null : refusal(player.f_8924_, fruit, player.m_20148_());
        if (why == null) return false;

        long now = System.currentTimeMillis();
        Long last = TOLD.get(player.m_20148_());
        // Messages the player on the first refusal and then only after more than five minutes, but
        // the awakening is refused every time. Refused at 0 and 3 minutes gives one message; a
        // refusal at 6 minutes gives another.
        if (last == null || now - last > TELL_EVERY) {
            TOLD.put(player.m_20148_(), now);
            player.m_213846_(why.m_6881_()
                    .m_130944_(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC));
        }
        return true;
    }

    @Nullable
    private static ResourceLocation fruitOf(ServerPlayer player) {
        // Null when the capability is absent or holds no fruit.
        return DevilFruitCapability.get(player).map(devilFruit -> devilFruit.getDevilFruit().orElse(null)).orElse(null);
    }

    /**
     * Copy the player's current awakened fruit onto {@code record}.
     * Returns true when the record changed. Does not save; callers flush as needed.
     */
    public static boolean track(ServerPlayer player, FruitUsersData.UserRecord record) {
        // Holds at most the player's one fruit, and only when the capability reports it awakened;
        // otherwise it stays empty and clears the record.
        Set<ResourceLocation> current = new HashSet<>();
        DevilFruitCapability.get(player).ifPresent(devilFruit -> {
            if (devilFruit.hasAwakenedFruit()) {
                devilFruit.getDevilFruit().ifPresent(current::add);
            }
        });
        // An unchanged record returns false, so callers can skip saving.
        if (record.awakened.equals(current)) return false;
        record.awakened.clear();
        record.awakened.addAll(current);
        return true;
    }

    /** Record and save at once that {@code player} has now awakened. */
    public static void awakened(ServerPlayer player) {
        // Records first, then saves at once rather than waiting for a later flush.
        FruitLimits.track(player);
        FruitUsersData.saveNow(player.f_8924_);
    }

    // ---------------- awaken commands ----------------

    public static int list(CommandSourceStack source) {
        MinecraftServer server = source.m_81377_();
        // A null except counts every active awakened player.
        int total = total(server, null);
        int most = LimitsConfig.AWAKEN_TOTAL_LIMIT.get();
        source.m_288197_(() -> Component.m_237113_("Awakenings: " + total
                        + (most > 0 ? "/" + most : "") + " in all, default limit "
                        + LimitsConfig.AWAKEN_DEFAULT_LIMIT.get() + " per fruit")
                .m_130940_(ChatFormatting.GOLD), false);

        // Keyed by fruit id string; the TreeMap lists fruits in sorted id order.
        Map<String, List<String>> holders = new TreeMap<>();
        long now = System.currentTimeMillis();
        FruitUsersData.get(server).users().forEach((uuid, record) -> {
            boolean active = FruitLimits.isActive(server, uuid, record, now);
            // Only awakened fruits the record still holds are listed. Inactive players appear with
            // a marker but are not counted in the numbers.
            record.awakened.stream()
                    .filter(record.fruits::contains)
                    .forEach(fruit -> holders.computeIfAbsent(fruit.toString(),
                                    id -> new ArrayList<>())
                            .add(record.name + (active ? "" : " (inactive)")));
        });
        // Fruits with their own configured limit get a row even with no holders.
        LimitsConfig.parsedAwakenLimits().keySet()
                .forEach(fruit -> holders.computeIfAbsent(fruit.toString(), id -> new ArrayList<>()));

        // With no rows the loop below prints nothing, so this line is the only output after the
        // totals.
        if (holders.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("Nobody has awakened a fruit yet.")
                    .m_130940_(ChatFormatting.GRAY), false);
        }
        holders.forEach((id, names) -> {
            ResourceLocation fruit = new ResourceLocation(id);
            int limit = LimitsConfig.awakenLimitFor(fruit);
            // The count covers active holders only, so a fruit can show 1/2 beside two names when
            // one is inactive.
            source.m_288197_(() -> FruitLimits.fruitName(fruit).m_6881_()
                    .m_130946_(": " + count(server, fruit, null) + "/" + limit
                            + (names.isEmpty() ? "" : " - " + String.join(", ", names))), false);
        });
        return 1;
    }

    public static int setLimit(CommandSourceStack source, ResourceLocation fruit,
                               @Nullable Integer limit) {
        LimitsConfig.setAwakenLimit(fruit, limit);
        // Null falls back to the default limit, 0 blocks the fruit, and any other value becomes
        // its limit.
        String text = limit == null
                ? " awakenings now use the default limit ("
                        + LimitsConfig.AWAKEN_DEFAULT_LIMIT.get() + ")"
                : limit == 0 ? " can no longer be awakened"
                : " awakening limit set to " + limit;
        source.m_288197_(() -> FruitLimits.fruitName(fruit).m_6881_().m_130946_(text), true);
        return 1;
    }

    public static int setDefault(CommandSourceStack source, int limit) {
        // Saved right away so the new default survives a restart.
        LimitsConfig.AWAKEN_DEFAULT_LIMIT.set(limit);
        LimitsConfig.AWAKEN_DEFAULT_LIMIT.save();
        source.m_288197_(() -> Component.m_237113_(
                "Default awakening limit set to " + limit), true);
        return 1;
    }

    public static int setTotal(CommandSourceStack source, int limit) {
        LimitsConfig.AWAKEN_TOTAL_LIMIT.set(limit);
        LimitsConfig.AWAKEN_TOTAL_LIMIT.save();
        // Zero means no cap, matching the most > 0 check in refusal.
        source.m_288197_(() -> Component.m_237113_(limit == 0
                ? "No limit on awakened players in all"
                : "At most " + limit + " awakened players in all"), true);
        return 1;
    }
}
