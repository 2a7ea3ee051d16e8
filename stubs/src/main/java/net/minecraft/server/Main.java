// Stand-in for Minecraft's net.minecraft.server.Main: starts the stand-in server on a world folder and runs its console.
// Console lines are commands run as the server (level 4), or these verbs for what a player's client does:
//   join <name> [op], leave <name>, as <name> <command>, use <name>, drop <name>, tooltip <name>, tick [n],
//   suggest <partial command>, stop; select <name> <slot> (the held hotbar slot), hold <name> (the held stack onto
//   the cursor of the inventory screen, or back), store|take <name> <x> <y> <z>|ender (open a container, move the
//   held stack in, or its first stack out, close it); and for the optional mods summon <name> (Infusion no Mi's
//   summon with the held weapon, or calling it off) and awaken <name> [force] (Awaken Path starts an awakening).
// The optional mods present are named by -Dmods=infusion,awakenpath (as jars put in mods/).
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.inovactio.awakenpath.util.AwakeningSequence;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;

import net.blitz.infusion.infusion.InfusionSummons;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.loading.MixinLaunch;
import net.minecraftforge.network.NetworkRegistry;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        MixinLaunch.boot();
        loadMods();
        MinecraftServer server = new MinecraftServer(new File(args.length > 0 ? args[0] : "run/world"), System.out);
        run(server, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /** Loads the mods, with the optional ones named by the "mods" system property. */
    public static void loadMods() throws IOException, ReflectiveOperationException {
        Set<String> optional = new HashSet<>();
        for (String id : System.getProperty("mods", "").split(",")) {
            if (!id.isBlank()) {
                optional.add(id.trim());
            }
        }
        ModLoader.load(optional);
    }

    /** Starts the server, runs console lines until stop or the end of input, then stops it. */
    public static void run(MinecraftServer server, BufferedReader in) throws IOException {
        server.start();
        String line;
        while (server.isRunning() && (line = in.readLine()) != null) {
            handle(server, line);
        }
        server.stop();
    }

    /** One console line. */
    public static void handle(MinecraftServer server, String line) {
        String command = line.stripLeading();
        String[] words = command.trim().split("\\s+");
        if (words[0].isEmpty()) {
            return;
        }
        switch (words[0]) {
            case "stop" -> server.m_7570_(false);
            case "join" -> join(server, words[1], words.length > 2 && words[2].equals("op"));
            case "leave" -> withPlayer(server, words, player -> server.m_6846_().remove(player));
            case "as" -> withPlayer(server, words, player -> {
                String[] parts = command.trim().split("\\s+", 3);
                server.m_129892_().m_230957_(player.m_20203_(), parts.length > 2 ? parts[2] : "");
            });
            case "use" -> withPlayer(server, words, player -> use(server, player));
            case "drop" -> withPlayer(server, words, player -> {
                ItemStack held = player.m_150109_().m_8016_(player.m_150109_().f_35977_);
                if (!held.m_41619_()) {
                    server.print(player.m_36316_().getName() + " threw " + held.m_41613_() + " [" + held.m_41786_().getString() + "]");
                    player.m_7197_(held, false, true);
                }
            });
            case "tooltip" -> withPlayer(server, words, player -> tooltip(server, player));
            case "select" -> withPlayer(server, words, player -> player.m_150109_().f_35977_ = Integer.parseInt(words[2]));
            case "hold" -> withPlayer(server, words, player -> hold(server, player));
            case "store", "take" -> withPlayer(server, words, player -> container(server, player, words));
            case "summon" -> withPlayer(server, words, player -> {
                if (ModList.get().isLoaded("infusion")) {
                    InfusionSummons.toggle(player);
                } else {
                    server.print("Infusion no Mi isn't installed");
                }
            });
            case "awaken" -> withPlayer(server, words, player -> {
                if (ModList.get().isLoaded("awakenpath")) {
                    AwakeningSequence.start(player, words.length > 2 && words[2].equals("force"));
                } else {
                    server.print("Awaken Path isn't installed");
                }
            });
            case "tick" -> {
                int ticks = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                for (int i = 0; i < ticks && server.isRunning(); i++) {
                    server.tick();
                }
            }
            case "suggest" -> {
                String partial = command.substring("suggest".length()).replaceFirst("^ ", "");
                Suggestions suggestions = server.m_129892_().m_82094_().getCompletionSuggestions(
                        server.m_129892_().m_82094_().parse(partial, server.m_129893_())).join();
                List<String> texts = new ArrayList<>();
                for (Suggestion suggestion : suggestions.getList()) {
                    texts.add(suggestion.getText());
                }
                server.print(texts.isEmpty() ? "No suggestions" : "Suggestions: " + String.join(", ", texts));
            }
            default -> server.m_129892_().m_230957_(server.m_129893_(), command.trim());
        }
    }

    private interface PlayerAction {
        void run(ServerPlayer player);
    }

    private static void withPlayer(MinecraftServer server, String[] words, PlayerAction action) {
        ServerPlayer player = words.length > 1 ? server.m_6846_().getPlayerByName(words[1]) : null;
        if (player == null) {
            server.print("No player was found");
            return;
        }
        action.run(player);
        Minecraft client = Minecraft.m_91087_();
        if (client != null && player.m_6084_()) {
            client.update(player);
        }
    }

    /** A player connects: offline-mode UUID, the first one is the local client. */
    public static ServerPlayer join(MinecraftServer server, String name, boolean op) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        if (server.m_6846_().m_11259_(id) != null) {
            server.print(name + " is already online");
            return server.m_6846_().m_11259_(id);
        }
        GameProfile profile = new GameProfile(id, name);
        ServerPlayer player = new ServerPlayer(server, server.m_129783_(), profile);
        if (op) {
            server.op(id);
        }
        NetworkRegistry.handshake(player.f_8906_.f_9742_);
        server.m_129927_().add(profile);
        if (Minecraft.m_91087_() == null) {
            Minecraft client = new Minecraft();
            client.f_91074_ = new LocalPlayer(new ClientLevel(MinecraftServer.OVERWORLD), profile);
            Minecraft.start(client);
        }
        server.m_6846_().add(player);
        return player;
    }

    /** Right-click with the held item: the local client's handlers first, then the server's; an edible item is eaten. */
    private static void use(MinecraftServer server, ServerPlayer player) {
        String name = player.m_36316_().getName();
        Minecraft client = Minecraft.m_91087_();
        if (client != null && client.isClientOf(player)) {
            client.update(player);
            if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(client.f_91074_, InteractionHand.MAIN_HAND))) {
                server.print(name + "'s client didn't send the right-click");
                return;
            }
        }
        if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND))) {
            return;
        }
        ItemStack held = player.m_21120_(InteractionHand.MAIN_HAND);
        if (held.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND).m_19089_() != InteractionResult.CONSUME) {
            return;
        }
        if (MinecraftForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(player, held))
                || MinecraftForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Tick(player, held))) {
            return;
        }
        Component used = held.m_41786_();
        ItemStack left = held.m_41720_().m_5922_(held, player.m_9236_(), player);
        player.m_150109_().m_6836_(player.m_150109_().f_35977_, left);
        server.print(name + " used [" + used.getString() + "]");
    }

    /** In the inventory screen: the held stack goes onto the cursor, or the cursor stack goes back. */
    private static void hold(MinecraftServer server, ServerPlayer player) {
        Inventory inventory = player.m_150109_();
        ItemStack carried = player.f_36096_.m_142621_();
        if (carried.m_41619_()) {
            player.f_36096_.m_142503_(inventory.m_8016_(inventory.f_35977_));
        } else {
            inventory.m_36054_(carried);
            player.f_36096_.m_142503_(carried.m_41619_() ? ItemStack.f_41583_ : carried);
        }
        server.print(player.m_36316_().getName() + " holds " + describe(player.f_36096_.m_142621_()) + " on the cursor");
    }

    /** Opens a container block (or the ender chest), moves the held stack in or the first stack out, and closes it. */
    private static void container(MinecraftServer server, ServerPlayer player, String[] words) {
        Container container = words.length == 3 && words[2].equals("ender") ? player.m_36327_()
                : words.length == 5 && player.m_9236_().m_7702_(new BlockPos(Integer.parseInt(words[2]),
                Integer.parseInt(words[3]), Integer.parseInt(words[4]))) instanceof Container block ? block : null;
        if (container == null) {
            server.print("No container there");
            return;
        }
        player.openMenu(container);
        Inventory inventory = player.m_150109_();
        for (Slot slot : player.f_36096_.f_38839_) {
            if (slot.f_40218_ != container) {
                continue;
            }
            if (words[0].equals("store") && slot.m_7993_().m_41619_()) {
                ItemStack held = inventory.m_8016_(inventory.f_35977_);
                if (held.m_41619_()) {
                    break;
                }
                slot.m_5852_(held);
                server.print(player.m_36316_().getName() + " put " + describe(held) + " in the container");
                break;
            }
            if (words[0].equals("take") && !slot.m_7993_().m_41619_()) {
                ItemStack taken = slot.m_7993_();
                slot.m_5852_(ItemStack.f_41583_);
                server.print(player.m_36316_().getName() + " took " + describe(taken) + " from the container");
                inventory.m_36054_(taken);
                break;
            }
        }
        player.m_6915_();
    }

    private static String describe(ItemStack stack) {
        return stack.m_41619_() ? "nothing" : stack.m_41613_() + " [" + stack.m_41786_().getString() + "]";
    }

    /** The tooltip of the held item, as the local client shows it. */
    private static void tooltip(MinecraftServer server, ServerPlayer player) {
        Minecraft client = Minecraft.m_91087_();
        if (client == null || !client.isClientOf(player)) {
            server.print(player.m_36316_().getName() + " isn't the local client, so its tooltips aren't shown here");
            return;
        }
        client.update(player);
        ItemStack held = client.f_91074_.m_21120_(InteractionHand.MAIN_HAND);
        List<Component> lines = new ArrayList<>(Arrays.asList(held.m_41786_()));
        MinecraftForge.EVENT_BUS.post(new ItemTooltipEvent(held, client.f_91074_, lines));
        lines.forEach(text -> server.print("[tooltip] " + text.getString()));
    }
}
