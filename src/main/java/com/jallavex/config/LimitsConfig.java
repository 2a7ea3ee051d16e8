/*
 * Holds the server config for how many players may hold each Devil Fruit, which fruits are banned,
 * and the Infusion and awakening sections, and turns the list entries into lookup maps and a set.
 * The static block builds one ForgeConfigSpec, and the rest of the class reads its values through
 * get(). The per-fruit limit maps and the ban set are parsed lazily on first read and cached until
 * invalidate() clears all three. Each setter rewrites its list, saves it and then invalidates, so
 * the next lookup reparses. Ids pass through normalize, so "gura_gura_no_mi" and
 * "mineminenomi:gura_gura_no_mi" become the same key.
 */
package com.jallavex.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.ForgeConfigSpec;

public class LimitsConfig {
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.IntValue DEFAULT_LIMIT;
    /**
     * Raw "fruit_id=limit" strings as stored in the file; lookups go through parsedLimits() rather
     * than reading this directly.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> FRUIT_LIMITS;

    public static final ForgeConfigSpec.IntValue INACTIVITY_DAYS;
    public static final ForgeConfigSpec.BooleanValue REMOVE_FROM_INACTIVE;

    public static final ForgeConfigSpec.BooleanValue REROLL_CAPPED_FRUITS;

    public static final ForgeConfigSpec.BooleanValue DISABLE_MMNM_ONE_FRUIT;

    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> BANNED_FRUITS;

    public static final ForgeConfigSpec.BooleanValue INFUSION_COMPAT;
    public static final ForgeConfigSpec.BooleanValue INFUSION_COUNT_WEAPONS;
    public static final ForgeConfigSpec.BooleanValue INFUSION_BLOCK_INFUSION;
    public static final ForgeConfigSpec.BooleanValue INFUSION_AUTO_RELEASE;
    public static final ForgeConfigSpec.IntValue INFUSION_MISSING_GRACE;
    public static final ForgeConfigSpec.IntValue INFUSION_UNUSED_DAYS;
    public static final ForgeConfigSpec.IntValue INFUSION_MAX_CARRIED;
    public static final ForgeConfigSpec.BooleanValue INFUSION_ONE_EACH;

    public static final ForgeConfigSpec.BooleanValue AWAKEN_COMPAT;
    public static final ForgeConfigSpec.IntValue AWAKEN_DEFAULT_LIMIT;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> AWAKEN_FRUIT_LIMITS;
    public static final ForgeConfigSpec.IntValue AWAKEN_TOTAL_LIMIT;

    static {
        // Each define registers its key under the builder's current section path, so the push/pop
        // pairs below decide where a key lives in the file.
        ForgeConfigSpec.Builder c = new ForgeConfigSpec.Builder();

        DEFAULT_LIMIT = c.comment(
                "How many players can hold each Devil Fruit at the same time, unless the fruit has its own limit below."
        ).defineInRange("defaultLimit", 2, 1, 1000);

        // The isValidEntry validator guarantees every stored entry has exactly one '=' and an
        // integer of at least 1, which is what parsedLimits relies on when it indexes parts[1]
        // without checks.
        FRUIT_LIMITS = c.comment(
                "Per-fruit limits, written as \"fruit_id=limit\". The mineminenomi: prefix is optional.",
                "Example: [\"gura_gura_no_mi=1\", \"mineminenomi:mera_mera_no_mi=3\"]",
                "Easier: use /fruitlimits set <fruit> <limit> in-game."
        ).defineList("fruitLimits", Collections.emptyList(), LimitsConfig::isValidEntry);

        INACTIVITY_DAYS = c.comment(
                "A user who hasn't logged in for this many days stops counting toward the limit,",
                "so someone else can obtain that fruit. 0 turns this off."
        ).defineInRange("inactivityDays", 7, 0, 365);

        REMOVE_FROM_INACTIVE = c.comment(
                "When an inactive user logs back in and their fruit has since been taken by others up to the limit,",
                "their fruit is removed. When false, they keep it and the fruit goes over its limit."
        ).define("removeFruitFromReturningInactiveUsers", true);

        REROLL_CAPPED_FRUITS = c.comment(
                "When a fruit at its limit would appear (chests, boxes, mob drops, leaves, reincarnation),",
                "replace it with a random available fruit of the same tier. When false, it doesn't appear at all."
        ).define("rerollCappedFruits", true);

        DISABLE_MMNM_ONE_FRUIT = c.comment(
                "Switches Mine Mine no Mi's own \"One Fruit per World\" to NONE at server start, since it would",
                "otherwise still cap every fruit at 1. Existing One Fruit per World owners are imported first."
        ).define("disableMineMineNoMiOneFruitPerWorld", true);

        // The validator only checks that the trimmed, lowercased text forms a valid id for
        // ResourceLocation.m_135820_. The "mineminenomi:" prefix is not added here; normalize adds
        // it when the set is parsed.
        BANNED_FRUITS = c.comment(
                "Banned Devil Fruits (\"fruit_id\", the mineminenomi: prefix is optional). A banned fruit can't be eaten, never appears",
                "(chests, drops, trades, leaves: it's rerolled into another, or gone), a copy that turns up in a player's pack or on the ground",
                "is removed, and everyone who ate it loses it (at once if they're on, otherwise when they next join). Lifting a ban puts the",
                "fruit back in the world. Easier: /fruitlimits ban <fruit> and /fruitlimits unban <fruit> in game."
        ).defineList("bannedFruits", Collections.emptyList(), e -> e instanceof String s && ResourceLocation.m_135820_(s.trim().toLowerCase()) != null);

        // push nests every following key under "infusion" until the pop below, so "enabled" here
        // is a different key from the one in the awakening section.
        c.comment("Compatibility with Infusion no Mi (Zoan fruits infused into weapons). Only does anything when it is installed.")
                .push("infusion");
        INFUSION_COMPAT = c.comment(
                "Master switch for everything in this section."
        ).define("enabled", true);
        INFUSION_COUNT_WEAPONS = c.comment(
                "Every infused weapon counts as one user of its fruit, wherever it is (inventory, chest, ground, offline player)."
        ).define("countInfusedWeapons", true);
        INFUSION_BLOCK_INFUSION = c.comment(
                "Fruits at their limit can't be infused into weapons."
        ).define("blockCappedInfusion", true);
        INFUSION_AUTO_RELEASE = c.comment(
                "Free an infused weapon's copy automatically when the weapon is gone from where it was last seen",
                "(/clear, creative delete, trash mods, deleted from a chest...) and doesn't turn up anywhere else."
        ).define("autoReleaseMissingWeapons", true);
        INFUSION_MISSING_GRACE = c.comment(
                "Seconds a weapon must be missing before its copy is freed. Gives moved weapons time to be seen at their new spot."
        ).defineInRange("missingWeaponGraceSeconds", 30, 5, 3600);
        INFUSION_UNUSED_DAYS = c.comment(
                "An infused weapon that no player has carried (while online) for this many days crumbles:",
                "its fruit's slot frees up right away and the weapon is deleted wherever it is next found",
                "(a player logging in, a chest being opened, an item on the ground). 0 turns this off."
        ).defineInRange("deleteUnusedWeaponsAfterDays", 3, 0, 365);
        INFUSION_MAX_CARRIED = c.comment(
                "Most infused weapons a player can carry in their inventory (a weapon held by Infusion while its summon is out",
                "counts). Another can't be picked up, and one that gets in some other way drops at their feet. Creative players",
                "are exempt. 0 = no limit."
        ).defineInRange("maxCarriedInfusedWeapons", 1, 0, 64);
        INFUSION_ONE_EACH = c.comment(
                "Each player owns at most one infused weapon in the whole world, wherever it is (inventory, backpack,",
                "chest, ender chest, shulker box, ground). A weapon belongs to whoever infused it. Infusing another turns",
                "the old one back into a plain weapon. Taking someone else's weapon makes it yours if you own none; if you",
                "already own one, it turns back into a plain weapon. Either way its fruit is free again."
        ).define("oneInfusedWeaponPerPlayer", true);
        c.pop();

        // "defaultLimit" and "fruitLimits" reuse the top-level key names; they only stay separate
        // because this section is pushed first.
        c.comment("Limits on awakenings, for Awaken Path (and the moves Awaken Awaken no Mi adds). Only does anything when it is installed.")
                .push("awakening");
        AWAKEN_COMPAT = c.comment(
                "Master switch for everything in this section."
        ).define("enabled", true);
        // The minimum here is 0, unlike the top-level default limit's minimum of 1, because an
        // awakening limit of 0 means the fruit can't be awakened at all.
        AWAKEN_DEFAULT_LIMIT = c.comment(
                "How many players can have each fruit awakened at the same time, unless the fruit has its own limit below.",
                "Whoever has it awakened holds the slot, online or not, until they lose the fruit or go inactive (inactivityDays above).",
                "Players already over a limit keep their awakening. An awakening an admin forces ignores the limit, and still counts."
        ).defineInRange("defaultLimit", 1, 0, 1000);
        AWAKEN_FRUIT_LIMITS = c.comment(
                "Per-fruit limits, written as \"fruit_id=limit\". 0 means that fruit can never be awakened.",
                "Example: [\"gomu_gomu_no_mi=0\", \"mera_mera_no_mi=2\"]",
                "Easier: use /fruitlimits awakening set <fruit> <limit> in-game."
        ).defineList("fruitLimits", Collections.emptyList(), LimitsConfig::isValidAwakenEntry);
        AWAKEN_TOTAL_LIMIT = c.comment(
                "How many players can have any fruit awakened at the same time, across the whole server. 0 = no limit."
        ).defineInRange("totalLimit", 0, 0, 1000);
        c.pop();

        SPEC = c.build();
    }

    /**
     * Null means "not parsed yet". Each cache is filled on first access and cleared only by
     * invalidate().
     */
    private static Map<ResourceLocation, Integer> parsedLimits;
    private static Map<ResourceLocation, Integer> parsedAwakenLimits;

    private static Set<ResourceLocation> parsedBans;

    /**
     * A fruit with no entry falls back to the default; with an empty fruitLimits list and
     * defaultLimit 2, every fruit returns 2.
     */
    public static int limitFor(ResourceLocation fruit) {
        return parsedLimits().getOrDefault(fruit, DEFAULT_LIMIT.get());
    }

    /**
     * Returns the cached HashMap itself, not a copy; that is why the setters copy it before
     * editing.
     */
    public static Map<ResourceLocation, Integer> parsedLimits() {
        if (parsedLimits == null) {
            Map<ResourceLocation, Integer> map = new HashMap<>();
            for (String entry : FRUIT_LIMITS.get()) {
                // "mera_mera_no_mi=3" splits into "mera_mera_no_mi" and "3", giving the key
                // mineminenomi:mera_mera_no_mi with value 3. If two entries name the same fruit,
                // the later one overwrites the earlier one.
                String[] parts = entry.split("=");
                map.put(normalize(parts[0]), Integer.parseInt(parts[1].trim()));
            }
            parsedLimits = map;
        }
        return parsedLimits;
    }

    /**
     * A result of 0 means nobody may awaken that fruit, whether it comes from a per-fruit entry or
     * from a default of 0.
     */
    public static int awakenLimitFor(ResourceLocation fruit) {
        return parsedAwakenLimits().getOrDefault(fruit, AWAKEN_DEFAULT_LIMIT.get());
    }

    public static Map<ResourceLocation, Integer> parsedAwakenLimits() {
        if (parsedAwakenLimits == null) {
            Map<ResourceLocation, Integer> map = new HashMap<>();
            for (String entry : AWAKEN_FRUIT_LIMITS.get()) {
                String[] parts = entry.split("=");
                map.put(normalize(parts[0]), Integer.parseInt(parts[1].trim()));
            }
            parsedAwakenLimits = map;
        }
        return parsedAwakenLimits;
    }

    /**
     * A null limit removes the fruit's own entry so it falls back to AWAKEN_DEFAULT_LIMIT; any
     * other value replaces or adds the entry.
     */
    public static void setAwakenLimit(ResourceLocation fruit, Integer limit) {
        Map<ResourceLocation, Integer> map = new HashMap<>(parsedAwakenLimits());
        if (limit == null) {
            map.remove(fruit);
        } else {
            map.put(fruit, limit);
        }
        List<String> entries = new ArrayList<>();
        // ResourceLocation's toString writes "namespace:path", so the saved entry always carries
        // the full prefix, e.g. "mineminenomi:mera_mera_no_mi=2". Sorting gives the file a stable
        // order, since HashMap iteration order is arbitrary.
        map.forEach((f, l) -> entries.add(f + "=" + l));
        Collections.sort(entries);
        AWAKEN_FRUIT_LIMITS.set(entries);
        AWAKEN_FRUIT_LIMITS.save();
        // Clears every cache, not just this one, so the next awakenLimitFor reparses the list that
        // was just set.
        invalidate();
    }

    /**
     * Works the same way as setAwakenLimit. For example, passing mineminenomi:gura_gura_no_mi and
     * 1 while the list holds "mera_mera_no_mi=3" saves ["mineminenomi:gura_gura_no_mi=1",
     * "mineminenomi:mera_mera_no_mi=3"].
     */
    public static void setFruitLimit(ResourceLocation fruit, Integer limit) {
        Map<ResourceLocation, Integer> map = new HashMap<>(parsedLimits());
        if (limit == null) {
            map.remove(fruit);
        } else {
            map.put(fruit, limit);
        }
        List<String> entries = new ArrayList<>();
        map.forEach((f, l) -> entries.add(f + "=" + l));
        Collections.sort(entries);
        FRUIT_LIMITS.set(entries);
        FRUIT_LIMITS.save();
        invalidate();
    }

    public static Set<ResourceLocation> bannedFruits() {
        if (parsedBans == null) {
            Set<ResourceLocation> set = new HashSet<>();
            for (String entry : BANNED_FRUITS.get()) {
                // Entries such as "gura_gura_no_mi" and "mineminenomi:gura_gura_no_mi" normalize
                // to the same id and collapse to one set member.
                set.add(normalize(entry));
            }
            parsedBans = set;
        }
        return parsedBans;
    }

    public static boolean isBanned(ResourceLocation fruit) {
        // A null fruit returns false before the ban set is touched.
        return fruit != null && bannedFruits().contains(fruit);
    }

    public static void setBanned(ResourceLocation fruit, boolean banned) {
        // The TreeSet keeps the saved list ordered by ResourceLocation's natural ordering. Banning
        // an id that is already banned, or unbanning one that isn't, leaves the set unchanged but
        // still saves and invalidates.
        Set<ResourceLocation> set = new TreeSet<>(bannedFruits());
        if (banned) {
            set.add(fruit);
        } else {
            set.remove(fruit);
        }
        List<String> entries = new ArrayList<>();
        set.forEach(f -> entries.add(f.toString()));
        BANNED_FRUITS.set(entries);
        BANNED_FRUITS.save();
        invalidate();
    }

    /**
     * Any change to the three lists must be followed by this call, or lookups keep returning the
     * previously parsed values.
     */
    public static void invalidate() {
        parsedLimits = null;
        parsedAwakenLimits = null;
        parsedBans = null;
    }

    public static ResourceLocation normalize(String id) {
        // Example: " Gura_Gura_No_Mi " becomes "gura_gura_no_mi", then
        // mineminenomi:gura_gura_no_mi. Ids that already contain ':' keep their own namespace.
        id = id.trim().toLowerCase();
        return new ResourceLocation(id.contains(":") ? id : "mineminenomi:" + id);
    }

    private static boolean isValidAwakenEntry(Object o) {
        if (!(o instanceof String s)) return false;
        String[] parts = s.split("=");
        // The length check rejects "gura" and "a=b=c". It also rejects "gura=", because split
        // drops the trailing empty string and leaves one part.
        if (parts.length != 2 || ResourceLocation.m_135820_(parts[0].trim().toLowerCase()) == null) return false;
        try {
            // An unparsable or overflowing number such as "99999999999" makes parseInt throw, so
            // the entry is rejected. The value 0 is allowed here, unlike in isValidEntry.
            return Integer.parseInt(parts[1].trim()) >= 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The same shape check as isValidAwakenEntry, but used for holder limits.
     */
    private static boolean isValidEntry(Object o) {
        if (!(o instanceof String s)) return false;
        String[] parts = s.split("=");
        if (parts.length != 2 || ResourceLocation.m_135820_(parts[0].trim().toLowerCase()) == null) return false;
        try {
            // The value must be at least 1, matching the minimum of defaultLimit, so no per-fruit
            // entry can shut a fruit out entirely; bannedFruits is used for that instead.
            return Integer.parseInt(parts[1].trim()) >= 1;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
