/*
 * Holds the last limits, counts and bans pushed to the client as static state, replaced wholesale
 * by set and read by fruit lookups.
 */
package com.jallavex.limits;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Client-side snapshot of the limits, counts and bans. */
public final class ClientCapsCache {

    /**
     * -1 marks "nothing received yet", so hasData stays false until set supplies a positive
     * default.
     */
    private static int defaultLimit = -1;
    private static Map<ResourceLocation, Integer> limits = Collections.emptyMap();
    private static Map<ResourceLocation, Integer> counts = Collections.emptyMap();
    private static Set<ResourceLocation> banned = Collections.emptySet();

    private ClientCapsCache() {
    }

    public static void set(int newDefaultLimit, Map<ResourceLocation, Integer> newLimits,
                           Map<ResourceLocation, Integer> newCounts, Set<ResourceLocation> newBanned) {
        defaultLimit = newDefaultLimit;
        // The maps and set are kept by reference, not copied, so later changes to the caller's
        // collections show up here.
        limits = newLimits;
        counts = newCounts;
        banned = newBanned;
    }

    public static boolean banned(ResourceLocation fruit) {
        return banned.contains(fruit);
    }

    public static boolean hasData() {
        return defaultLimit > 0;
    }

    public static int limit(ResourceLocation fruit) {
        // A fruit without its own entry falls back to the default limit, which is -1 before any
        // data arrives.
        return limits.getOrDefault(fruit, defaultLimit);
    }

    public static int count(ResourceLocation fruit) {
        // Fruits missing from the snapshot count as having no users.
        return counts.getOrDefault(fruit, 0);
    }
}
