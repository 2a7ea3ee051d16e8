/*
 * Registers the fruitlimits command tree and carries out each branch using LimitsConfig,
 * FruitLimits, FruitUsersData and FruitBans. The read-only branches list, check and bans are open
 * to everyone. The rest sit behind a requires gate at level 2, which the awakening children
 * inherit from their parent, and awakening work is handed to AwakenCompat. Every fruit argument
 * goes through fruitArg, which also accepts bare paths in the mineminenomi namespace. Commands
 * that change limits or user records then push fresh values through LimitsNetwork, so client
 * tooltips stay in step.
 */
package com.jallavex.command;

import com.jallavex.compat.AwakenCompat;
import com.jallavex.config.LimitsConfig;
import com.jallavex.data.FruitUsersData;
import com.jallavex.limits.FruitBans;
import com.jallavex.limits.FruitLimits;
import com.jallavex.network.LimitsNetwork;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.pixelatedw.mineminenomi.init.ModValues;
import xyz.pixelatedw.mineminenomi.items.AkumaNoMiItem;

public class FruitLimitsCommand {

  /**
   * Raised by fruitArg when neither the given id nor its mineminenomi form names a Devil Fruit
   * item; the message echoes the id as typed.
   */
  private static final DynamicCommandExceptionType UNKNOWN_FRUIT = new DynamicCommandExceptionType(id -> Component.m_237113_("Unknown Devil Fruit: " + id));

  /**
   * Offers the registry key of every fruit in ModValues.DEVIL_FRUITS, whether or not anyone has
   * used it.
   */
  private static final SuggestionProvider<CommandSourceStack> ALL_FRUITS = (ctx, builder) ->
      SharedSuggestionProvider.m_82957_(ModValues.DEVIL_FRUITS.stream().map(AkumaNoMiItem::getRegistryKey), builder);

  /**
   * Suggests the names of recorded users whose fruit set contains the fruit already typed.
   * fruitArg runs first, so an unknown fruit makes the provider throw instead of suggesting.
   */
  private static final SuggestionProvider<CommandSourceStack> FRUIT_USERS = (ctx, builder) -> {
    ResourceLocation fruit = fruitArg(ctx);
    List<String> names = new ArrayList<>();
    FruitUsersData.get(ctx.getSource().m_81377_()).users().forEach((uuid, record) -> {
      if (record.fruits.contains(fruit)) {
        names.add(record.name);
      }
    });
    return SharedSuggestionProvider.m_82970_(names, builder);
  };

  /**
   * Offers the first eight characters of each weapon UUID, which is the prefix form releaseweapon
   * expects.
   */
  private static final SuggestionProvider<CommandSourceStack> WEAPON_IDS = (ctx, builder) ->
      SharedSuggestionProvider.m_82981_(
          FruitUsersData.get(ctx.getSource().m_81377_()).weapons().keySet().stream().map(uuid -> uuid.toString().substring(0, 8)),
          builder
      );

  public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
    // A bare fruitlimits runs list. The limits for set and default are bounded to 1..1000, while
    // the awakening limits allow 0. Unset passes null so the fruit falls back to the default.
    dispatcher.register(LiteralArgumentBuilder.<CommandSourceStack>literal("fruitlimits")
        .executes(ctx -> list(ctx.getSource()))
        .then(Commands.m_82127_("list")
            .executes(ctx -> list(ctx.getSource())))

        .then(Commands.m_82127_("check")
            .then(Commands.m_82129_("fruit", ResourceLocationArgument.m_106984_())
                .suggests(ALL_FRUITS)
                .executes(ctx -> check(ctx.getSource(), fruitArg(ctx)))))

        .then(Commands.m_82127_("users")
            .requires(source -> source.m_6761_(2))
            .then(Commands.m_82129_("fruit", ResourceLocationArgument.m_106984_())
                .suggests(ALL_FRUITS)
                .executes(ctx -> users(ctx.getSource(), fruitArg(ctx)))))

        .then(Commands.m_82127_("set")
            .requires(source -> source.m_6761_(2))
            .then(Commands.m_82129_("fruit", ResourceLocationArgument.m_106984_())
                .suggests(ALL_FRUITS)
                .then(Commands.m_82129_("limit", IntegerArgumentType.integer(1, 1000))
                    .executes(ctx -> setLimit(ctx.getSource(), fruitArg(ctx), IntegerArgumentType.getInteger(ctx, "limit"))))))

        .then(Commands.m_82127_("unset")
            .requires(source -> source.m_6761_(2))
            .then(Commands.m_82129_("fruit", ResourceLocationArgument.m_106984_())
                .suggests(ALL_FRUITS)
                .executes(ctx -> setLimit(ctx.getSource(), fruitArg(ctx), null))))

        .then(Commands.m_82127_("default")
            .requires(source -> source.m_6761_(2))
            .then(Commands.m_82129_("limit", IntegerArgumentType.integer(1, 1000))
                .executes(ctx -> setDefault(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "limit")))))

        .then(Commands.m_82127_("ban")
            .requires(source -> source.m_6761_(2))
            .then(Commands.m_82129_("fruit", ResourceLocationArgument.m_106984_())
                .suggests(ALL_FRUITS)
                .executes(ctx -> ban(ctx.getSource(), fruitArg(ctx), true))))

        .then(Commands.m_82127_("unban")
            .requires(source -> source.m_6761_(2))
            .then(Commands.m_82129_("fruit", ResourceLocationArgument.m_106984_())
                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82926_(LimitsConfig.bannedFruits(), builder))
                .executes(ctx -> ban(ctx.getSource(), fruitArg(ctx), false))))

        .then(Commands.m_82127_("bans")
            .executes(ctx -> bans(ctx.getSource())))

        .then(Commands.m_82127_("awakening")
            .requires(source -> source.m_6761_(2))
            .executes(ctx -> AwakenCompat.list(ctx.getSource()))
            .then(Commands.m_82127_("set")
                .then(Commands.m_82129_("fruit", ResourceLocationArgument.m_106984_())
                    .suggests(ALL_FRUITS)
                    .then(Commands.m_82129_("limit", IntegerArgumentType.integer(0, 1000))
                        .executes(ctx -> AwakenCompat.setLimit(ctx.getSource(), fruitArg(ctx), IntegerArgumentType.getInteger(ctx, "limit"))))))
            .then(Commands.m_82127_("unset")
                .then(Commands.m_82129_("fruit", ResourceLocationArgument.m_106984_())
                    .suggests(ALL_FRUITS)
                    .executes(ctx -> AwakenCompat.setLimit(ctx.getSource(), fruitArg(ctx), null))))
            .then(Commands.m_82127_("default")
                .then(Commands.m_82129_("limit", IntegerArgumentType.integer(0, 1000))
                    .executes(ctx -> AwakenCompat.setDefault(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "limit")))))
            .then(Commands.m_82127_("total")
                .then(Commands.m_82129_("limit", IntegerArgumentType.integer(0, 1000))
                    .executes(ctx -> AwakenCompat.setTotal(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "limit"))))))

        .then(Commands.m_82127_("releaseweapon")
            .requires(source -> source.m_6761_(2))
            .then(Commands.m_82129_("id", StringArgumentType.word())
                .suggests(WEAPON_IDS)
                .executes(ctx -> releaseWeapon(ctx.getSource(), StringArgumentType.getString(ctx, "id")))))

        .then(Commands.m_82127_("release")
            .requires(source -> source.m_6761_(2))
            .then(Commands.m_82129_("fruit", ResourceLocationArgument.m_106984_())
                .suggests(ALL_FRUITS)
                .then(Commands.m_82129_("player", StringArgumentType.word())
                    .suggests(FRUIT_USERS)
                    .executes(ctx -> release(ctx.getSource(), fruitArg(ctx), StringArgumentType.getString(ctx, "player")))))));
  }

  /**
   * Returns the user count itself as the command result, so the result is 0 when nobody uses the
   * fruit.
   */
  private static int check(CommandSourceStack source, ResourceLocation fruit) {
    int count = FruitLimits.count(fruit);
    int limit = LimitsConfig.limitFor(fruit);
    source.m_288197_(() -> line(fruit, count, limit), false);
    return count;
  }

  /**
   * Returns how many fruit lines were printed.
   */
  private static int list(CommandSourceStack source) {
    // Union of the fruits that have users and the fruits with an explicit limit, so a configured
    // fruit with no users still appears; the set drops duplicates and orders entries with
    // compareNamespaced.
    Set<ResourceLocation> shown = new TreeSet<>(ResourceLocation::compareNamespaced);
    shown.addAll(FruitLimits.counts().keySet());
    shown.addAll(LimitsConfig.parsedLimits().keySet());

    source.m_288197_(() -> Component.m_237113_("Default limit: " + LimitsConfig.DEFAULT_LIMIT.get() + " users per fruit")
        .m_130940_(ChatFormatting.GOLD), false);
    // The empty notice still follows the default-limit line, and the command returns 0.
    if (shown.isEmpty()) {
      source.m_288197_(() -> Component.m_237113_("No Devil Fruit has users yet.").m_130940_(ChatFormatting.GRAY), false);
    }
    for (ResourceLocation fruit : shown) {
      source.m_288197_(() -> line(fruit, FruitLimits.count(fruit), LimitsConfig.limitFor(fruit)), false);
    }
    return shown.size();
  }

  /**
   * Returns the number of names listed, while the header line shows the tracked count and limit.
   */
  private static int users(CommandSourceStack source, ResourceLocation fruit) {
    List<String> names = FruitLimits.userNames(source.m_81377_(), fruit);
    source.m_288197_(() -> line(fruit, FruitLimits.count(fruit), LimitsConfig.limitFor(fruit)), false);
    source.m_288197_(() -> Component.m_237113_(names.isEmpty() ? "  No users" : "  " + String.join(", ", names)).m_130940_(ChatFormatting.GRAY), false);
    return names.size();
  }

  /**
   * Always returns 1; fruitArg has already rejected unknown fruits before this runs.
   */
  private static int setLimit(CommandSourceStack source, ResourceLocation fruit, Integer limit) {
    // Null removes the per-fruit limit, so the message reads the default after the change.
    LimitsConfig.setFruitLimit(fruit, limit);
    LimitsNetwork.broadcastIfChanged(source.m_81377_());
    String text = limit == null
        ? " now uses the default limit (" + LimitsConfig.DEFAULT_LIMIT.get() + ")"
        : " limit set to " + limit;
    source.m_288197_(() -> FruitLimits.fruitName(fruit).m_6881_().m_130946_(text), true);
    return 1;
  }

  private static int ban(CommandSourceStack source, ResourceLocation fruit, boolean banned) {
    // Asking for the state the fruit is already in fails with 0 and leaves the config untouched.
    if (LimitsConfig.isBanned(fruit) == banned) {
      source.m_81352_(FruitLimits.fruitName(fruit).m_6881_().m_130946_(banned ? " is already banned." : " isn't banned."));
      return 0;
    }
    LimitsConfig.setBanned(fruit, banned);
    FruitBans.enforce(source.m_81377_());
    source.m_288197_(() -> FruitLimits.fruitName(fruit).m_6881_().m_130946_(banned
        ? " is banned: it can't be eaten, never appears, and everyone who ate it has lost it."
        : " is no longer banned: it can appear and be eaten again."), true);
    return 1;
  }

  /**
   * Returns the number of bans, or 0 with a notice when there are none.
   */
  private static int bans(CommandSourceStack source) {
    Set<ResourceLocation> bans = LimitsConfig.bannedFruits();
    if (bans.isEmpty()) {
      source.m_288197_(() -> Component.m_237113_("No Devil Fruit is banned.").m_130940_(ChatFormatting.GRAY), false);
      return 0;
    }
    source.m_288197_(() -> Component.m_237113_("Banned Devil Fruits:").m_130940_(ChatFormatting.RED), false);
    // Iterates a sorted copy so the listing order is stable without changing the set returned by
    // the config.
    for (ResourceLocation fruit : new TreeSet<>(bans)) {
      source.m_288197_(() -> Component.m_237113_(" - ").m_7220_(FruitLimits.fruitName(fruit))
          .m_7220_(Component.m_237113_(" (" + fruit + ")").m_130940_(ChatFormatting.DARK_GRAY)), false);
    }
    return bans.size();
  }

  private static int setDefault(CommandSourceStack source, int limit) {
    // The value is saved right away so the new default persists in the config file, and then
    // clients are updated.
    LimitsConfig.DEFAULT_LIMIT.set(limit);
    LimitsConfig.DEFAULT_LIMIT.save();
    LimitsNetwork.broadcastIfChanged(source.m_81377_());
    source.m_288197_(() -> Component.m_237113_("Default Devil Fruit limit set to " + limit), true);
    return 1;
  }

  private static int release(CommandSourceStack source, ResourceLocation fruit, String playerName) {
    FruitUsersData data = FruitUsersData.get(source.m_81377_());
    for (Map.Entry<UUID, FruitUsersData.UserRecord> entry : data.users().entrySet()) {
      // Names match without regard to case, and remove returns true only if the fruit was present,
      // so a name match without the fruit keeps searching other records.
      if (entry.getValue().name.equalsIgnoreCase(playerName) && entry.getValue().fruits.remove(fruit)) {
        // Order matters: the record is saved, counts are recomputed from the edited data, and only
        // then are values pushed to clients, so the broadcast reflects the release.
        FruitUsersData.saveNow(source.m_81377_());
        FruitLimits.recount(source.m_81377_());
        LimitsNetwork.broadcastIfChanged(source.m_81377_());
        source.m_288197_(() -> Component.m_237113_("Released " + playerName + "'s copy of ").m_7220_(FruitLimits.fruitName(fruit))
            .m_130946_(". If they are online and still hold it, it counts again."), true);
        // Only the first matching record is released.
        return 1;
      }
    }
    source.m_81352_(Component.m_237113_(playerName + " isn't recorded as a user of ").m_7220_(FruitLimits.fruitName(fruit)));
    return 0;
  }

  /**
   * Takes a UUID prefix such as the eight characters that WEAPON_IDS suggests; an unmatched prefix
   * fails with 0.
   */
  private static int releaseWeapon(CommandSourceStack source, String idPrefix) {
    FruitUsersData data = FruitUsersData.get(source.m_81377_());
    for (Map.Entry<UUID, FruitUsersData.WeaponRecord> entry : data.weapons().entrySet()) {
      // The prefix is lowercased to match the UUID string form. The first weapon in map iteration
      // order that starts with it is taken, so a short prefix that matches several weapons
      // releases just one.
      if (entry.getKey().toString().startsWith(idPrefix.toLowerCase())) {
        // The removal during iteration is followed straight away by a return, so the loop never
        // advances past it.
        data.weapons().remove(entry.getKey());
        // Drops every owner entry pointing at this weapon, then saves, recounts and broadcasts in
        // the same order as release.
        data.weaponOwners().values().removeIf(entry.getKey()::equals);
        FruitUsersData.saveNow(source.m_81377_());
        FruitLimits.recount(source.m_81377_());
        LimitsNetwork.broadcastIfChanged(source.m_81377_());
        ResourceLocation fruit = entry.getValue().fruit;
        source.m_288197_(() -> Component.m_237113_("Released infused weapon #" + idPrefix + " (")
            .m_7220_(FruitLimits.fruitName(fruit)).m_130946_("). If the weapon still exists, it counts again when seen."), true);
        return 1;
      }
    }
    source.m_81352_(Component.m_237113_("No infused weapon #" + idPrefix));
    return 0;
  }

  private static MutableComponent line(ResourceLocation fruit, int count, int limit) {
    // Example: with limit 5, 0 users is green, 2 users is yellow with 3 slots open, and 4 users is
    // yellow with 1 slot open. 5 or more users is red and full, which also covers a limit lowered
    // below the count.
    ChatFormatting color = count >= limit ? ChatFormatting.RED : count > 0 ? ChatFormatting.YELLOW : ChatFormatting.GREEN;
    String status = count >= limit ? "full" : (limit - count) + ((limit - count) == 1 ? " slot open" : " slots open");
    return FruitLimits.fruitName(fruit).m_6881_()
        .m_130940_(ChatFormatting.WHITE)
        .m_7220_(Component.m_237113_(": " + count + "/" + limit + " users (" + status + ")").m_130940_(color));
  }

  /**
   * Resolves the fruit argument to the id of a registered AkumaNoMiItem and throws UNKNOWN_FRUIT
   * otherwise.
   */
  private static ResourceLocation fruitArg(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
    ResourceLocation id = ResourceLocationArgument.m_107011_(ctx, "fruit");
    // An explicit namespace that names a fruit is used as it is.
    if (ForgeRegistries.ITEMS.getValue(id) instanceof AkumaNoMiItem) {
      return id;
    }
    // A bare path parses in the minecraft namespace, so typing foo first tries minecraft:foo and
    // then mineminenomi:foo with the same path.
    ResourceLocation withNamespace = new ResourceLocation("mineminenomi", id.m_135815_());
    if (ForgeRegistries.ITEMS.getValue(withNamespace) instanceof AkumaNoMiItem) {
      return withNamespace;
    }
    // The error reports the id as parsed, not the mineminenomi retry.
    throw UNKNOWN_FRUIT.create(id);
  }
}
