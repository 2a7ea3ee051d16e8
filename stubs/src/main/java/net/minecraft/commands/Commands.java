// Stand-in for Minecraft's net.minecraft.commands.Commands: the dispatcher with the vanilla commands used here
// (give, loot give, gamemode, kill, setblock, tp), and running a typed command line.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ContainerBlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Targets are single player names, not entity selectors as in Minecraft's commands.
 */
public class Commands {
    private static final SimpleCommandExceptionType NO_PLAYER = new SimpleCommandExceptionType(Component.m_237113_("No player was found"));
    private static final DynamicCommandExceptionType UNKNOWN_ITEM = new DynamicCommandExceptionType(id -> Component.m_237113_("Unknown item '" + id + "'"));
    private static final DynamicCommandExceptionType UNKNOWN_TABLE = new DynamicCommandExceptionType(id -> Component.m_237113_("Unknown loot table '" + id + "'"));
    private static final DynamicCommandExceptionType UNKNOWN_BLOCK = new DynamicCommandExceptionType(id -> Component.m_237113_("Unknown block type '" + id + "'"));
    private static final DynamicCommandExceptionType UNKNOWN_MODE = new DynamicCommandExceptionType(mode -> Component.m_237113_("Unknown game mode: " + mode));

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        // The count has no upper bound and goes into one stack, whereas Minecraft caps it and
        // splits it into stacks of the item's maximum size.
        dispatcher.register(m_82127_("give").requires(source -> source.m_6761_(2))
                .then(m_82129_("target", StringArgumentType.word())
                        .then(m_82129_("item", ResourceLocationArgument.m_106984_())
                                .executes(ctx -> give(ctx, player(ctx), item(ctx), 1))
                                .then(m_82129_("count", IntegerArgumentType.integer(1))
                                        .executes(ctx -> give(ctx, player(ctx), item(ctx), IntegerArgumentType.getInteger(ctx, "count")))))));
        dispatcher.register(m_82127_("loot").requires(source -> source.m_6761_(2))
                .then(m_82127_("give").then(m_82129_("target", StringArgumentType.word())
                        .then(m_82127_("loot").then(m_82129_("table", ResourceLocationArgument.m_106984_())
                                .executes(Commands::lootGive))))));
        // The target is required and the mode name is matched in any case, whereas Minecraft takes
        // lowercase mode names and an optional target, and says "own" when the runner is the
        // target.
        dispatcher.register(m_82127_("gamemode").requires(source -> source.m_6761_(2))
                .then(m_82129_("mode", StringArgumentType.word())
                        .then(m_82129_("target", StringArgumentType.word()).executes(ctx -> {
                            String name = StringArgumentType.getString(ctx, "mode");
                            GameType mode;
                            try {
                                mode = GameType.valueOf(name.toUpperCase());
                            } catch (IllegalArgumentException e) {
                                throw UNKNOWN_MODE.create(name);
                            }
                            ServerPlayer target = player(ctx);
                            target.m_143403_(mode);
                            ctx.getSource().m_288197_(() -> Component.m_237113_("Set " + target.m_36316_().getName() + "'s game mode to "
                                    + name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase() + " Mode"), true);
                            return 1;
                        }))));
        dispatcher.register(m_82127_("kill").requires(source -> source.m_6761_(2))
                .then(m_82129_("target", StringArgumentType.word()).executes(ctx -> {
                    ServerPlayer target = player(ctx);
                    // This only posts the death event and does nothing else to the target, whereas
                    // Minecraft's kill actually kills it.
                    net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingDeathEvent(target));
                    ctx.getSource().m_288197_(() -> Component.m_237113_("Killed " + target.m_36316_().getName()), true);
                    return 1;
                })));
        dispatcher.register(m_82127_("setblock").requires(source -> source.m_6761_(2))
                .then(m_82129_("x", IntegerArgumentType.integer()).then(m_82129_("y", IntegerArgumentType.integer())
                        .then(m_82129_("z", IntegerArgumentType.integer()).then(m_82129_("block", ResourceLocationArgument.m_106984_())
                                .executes(ctx -> setBlock(ctx, false))
                                .then(m_82127_("destroy").executes(ctx -> setBlock(ctx, true))))))));
        dispatcher.register(m_82127_("tp").requires(source -> source.m_6761_(2))
                .then(m_82129_("target", StringArgumentType.word())
                        .then(m_82129_("x", IntegerArgumentType.integer()).then(m_82129_("y", IntegerArgumentType.integer())
                                .then(m_82129_("z", IntegerArgumentType.integer()).executes(ctx -> {
                                    ServerPlayer target = player(ctx);
                                    int x = IntegerArgumentType.getInteger(ctx, "x");
                                    int y = IntegerArgumentType.getInteger(ctx, "y");
                                    int z = IntegerArgumentType.getInteger(ctx, "z");
                                    target.m_6027_(x + 0.5, y, z + 0.5);
                                    // The coordinates are printed as typed, whereas Minecraft
                                    // prints the position reached, centre offsets included, with
                                    // six decimals.
                                    ctx.getSource().m_288197_(() -> Component.m_237113_("Teleported " + target.m_36316_().getName()
                                            + " to " + x + ", " + y + ", " + z), true);
                                    return 1;
                                }))))));
    }

    /** literal */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /** argument */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** getDispatcher */
    public CommandDispatcher<CommandSourceStack> m_82094_() {
        return dispatcher;
    }

    /** performPrefixedCommand: runs a typed line; errors are told to the source in red. */
    public int m_230957_(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getRawMessage().getString()));
            // Minecraft also shows the input after the cursor before the marker, but this stub
            // stops at the cursor.
            if (e.getInput() != null && e.getCursor() >= 0) {
                int cursor = Math.min(e.getInput().length(), e.getCursor());
                String before = e.getInput().substring(Math.max(0, cursor - 10), cursor);
                source.m_81352_(Component.m_237113_((cursor > 10 ? "..." : "") + before + "<--[HERE]").m_130944_(ChatFormatting.ITALIC));
            }
        } catch (RuntimeException e) {
            org.apache.logging.log4j.LogManager.getLogger().error("Command exception: /{}", line, e);
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command"));
        }
        return 0;
    }

    private static ServerPlayer player(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81377_().m_6846_().getPlayerByName(StringArgumentType.getString(ctx, "target"));
        if (player == null) {
            throw NO_PLAYER.create();
        }
        return player;
    }

    private static Item item(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocationArgument.m_107011_(ctx, "item");
        Item item = ForgeRegistries.ITEMS.getValue(id);
        if (item == null) {
            throw UNKNOWN_ITEM.create(id);
        }
        return item;
    }

    private static int give(CommandContext<CommandSourceStack> ctx, ServerPlayer player, Item item, int count) {
        ItemStack stack = new ItemStack(item, count);
        Component name = stack.m_41786_();
        handOver(player, stack);
        ctx.getSource().m_288197_(() -> Component.m_237113_("Gave " + count + " [" + name.getString() + "] to " + player.m_36316_().getName()), true);
        return count;
    }

    private static int lootGive(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = player(ctx);
        ResourceLocation id = ResourceLocationArgument.m_107011_(ctx, "table");
        LootTable table = ctx.getSource().m_81377_().m_278653_().m_278676_(id);
        if (table == LootTable.f_79105_) {
            throw UNKNOWN_TABLE.create(id);
        }
        List<ItemStack> loot = table.m_287195_(new LootParams.Builder(player.m_9236_() instanceof ServerLevel level
                ? level : ctx.getSource().m_81377_().m_129783_()).m_287235_(LootContextParamSets.f_81410_));
        StringBuilder names = new StringBuilder();
        for (ItemStack stack : loot) {
            names.append(names.length() > 0 ? ", " : "").append(stack.m_41613_()).append(" [").append(stack.m_41786_().getString()).append("]");
            handOver(player, stack);
        }
        ctx.getSource().m_288197_(() -> Component.m_237113_(loot.isEmpty() ? "Gave no items to " + player.m_36316_().getName()
                : "Gave " + names + " to " + player.m_36316_().getName()), true);
        return loot.size();
    }

    /** Places a chest, a shulker box or air; "destroy" drops what was there, a shulker box keeping its items. */
    private static int setBlock(CommandContext<CommandSourceStack> ctx, boolean destroy) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocationArgument.m_107011_(ctx, "block");
        // Only air and blocks that have a block item are known here, whereas Minecraft parses any
        // block state.
        Block block = id.equals(new ResourceLocation("air")) ? Blocks.f_50016_
                : ForgeRegistries.ITEMS.getValue(id) instanceof BlockItem item ? item.m_40614_() : null;
        if (block == null) {
            throw UNKNOWN_BLOCK.create(id);
        }
        ServerLevel level = ctx.getSource().m_81377_().m_129783_();
        BlockPos pos = new BlockPos(IntegerArgumentType.getInteger(ctx, "x"), IntegerArgumentType.getInteger(ctx, "y"),
                IntegerArgumentType.getInteger(ctx, "z"));
        BlockEntity old = level.m_7702_(pos);
        // Destroy drops only a container's contents and its block, whereas Minecraft's destroy
        // drops any block's loot and, without destroy, clears a container's contents.
        if (destroy && old instanceof ContainerBlockEntity container) {
            List<ItemStack> drops = new ArrayList<>();
            ItemStack blockItem = new ItemStack(old.m_58900_().m_60734_());
            if (old instanceof ShulkerBoxBlockEntity) {
                blockItem.m_41698_("BlockEntityTag").m_128365_("Items", container.itemsTag());
            } else {
                for (int i = 0; i < container.m_6643_(); i++) {
                    drops.add(container.m_8020_(i));
                }
            }
            drops.add(blockItem);
            drops.stream().filter(stack -> !stack.m_41619_()).forEach(stack ->
                    level.m_7967_(new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, stack)));
        }
        if (block == Blocks.f_50016_) {
            level.m_7471_(pos, false);
        } else {
            level.m_46597_(pos, block.m_49966_());
        }
        ctx.getSource().m_288197_(() -> Component.m_237113_("Changed the block at " + pos.m_123341_() + ", " + pos.m_123342_()
                + ", " + pos.m_123343_()), true);
        return 1;
    }

    /** Into the inventory; what doesn't fit drops at the player's feet. */
    private static void handOver(ServerPlayer player, ItemStack stack) {
        player.m_150109_().m_36054_(stack);
        if (!stack.m_41619_()) {
            player.m_7197_(stack, false, false);
        }
    }
}
