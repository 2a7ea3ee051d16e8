// Stand-in for Minecraft's net.minecraft.server.MinecraftServer (as an integrated LAN server): one overworld, the
// player list, commands, loot tables and saved data in a world folder; ticks when asked; says everything on standard output.
package net.minecraft.server;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.loot.LootDataManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.loot.LootModifierManager;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.server.ServerLifecycleHooks;

public class MinecraftServer implements CommandSource {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));

    private final File worldFolder;
    private final PrintStream out;
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final LootDataManager lootData = new LootDataManager();
    private final GameProfileCache profileCache;
    private final Set<UUID> ops = new HashSet<>();
    private int tickCount;
    private boolean running = true;

    public MinecraftServer(File worldFolder, PrintStream out) {
        this.worldFolder = worldFolder;
        this.out = out;
        worldFolder.mkdirs();
        this.overworld = new ServerLevel(this, OVERWORLD, worldFolder);
        this.profileCache = new GameProfileCache(new File(worldFolder, "usercache.json"));
    }

    /** Starts the world: configs, data packs, commands, then ServerStartedEvent. */
    public void start() throws IOException {
        ServerLifecycleHooks.setCurrentServer(this);
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(this));
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, m_129843_(LevelResource.f_78182_).resolve("serverconfig"));
        LootModifierManager.INSTANCE.reload(Thread.currentThread().getContextClassLoader());
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.m_82094_()));
        print("Done! The world is " + worldFolder.getPath());
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** One server tick. */
    public void tick() {
        // A tick here runs the overworld and the config check only; the game's tick also updates
        // connections and the player list and autosaves on a timer.
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        tickCount++;
        overworld.tick();
        ConfigTracker.INSTANCE.checkForChanges();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }

    /** Stops the world: every player leaves, the data is saved and the configs are let go. */
    public void stop() {
        for (ServerPlayer player : new ArrayList<>(playerList.m_11314_())) {
            playerList.remove(player);
        }
        overworld.m_8895_().m_78151_();
        ConfigTracker.INSTANCE.unloadConfigs(ModConfig.Type.SERVER);
        ServerLifecycleHooks.setCurrentServer(null);
        net.minecraft.client.Minecraft.start(null);
        print("Stopped the server");
    }

    public void print(String line) {
        out.println(line);
        out.flush();
    }

    public boolean isRunning() {
        return running;
    }

    /** halt */
    public void m_7570_(boolean waitForServer) {
        // waitForServer is ignored and only the flag is cleared, where the game's halt can also
        // wait for the server thread to end.
        running = false;
    }

    /** overworld */
    public ServerLevel m_129783_() {
        return overworld;
    }

    /** getLevel */
    @Nullable
    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        // Only the overworld exists here, so any other key gives null, where the game also holds
        // the nether and the end.
        return OVERWORLD.equals(dimension) ? overworld : null;
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** getTickCount */
    public int m_129921_() {
        return tickCount;
    }

    /** getProfileCache */
    public GameProfileCache m_129927_() {
        return profileCache;
    }

    /** getWorldPath */
    public Path m_129843_(LevelResource resource) {
        return worldFolder.toPath().resolve(resource.m_78187_()).normalize();
    }

    /** getLootData */
    public LootDataManager m_278653_() {
        return lootData;
    }

    /** getCommands */
    public Commands m_129892_() {
        return commands;
    }

    /** createCommandSourceStack: the console, at level 4. */
    public CommandSourceStack m_129893_() {
        return new CommandSourceStack(this, 4, "Server", this, null);
    }

    /** getProfilePermissions */
    public int m_129944_(GameProfile profile) {
        // Ops get 4 and live only in memory here, whereas the game keeps each op's own level and
        // saves the op list.
        return ops.contains(profile.getId()) ? 4 : 0;
    }

    public void op(UUID player) {
        ops.add(player);
    }

    @Override
    public void m_213846_(Component message) {
        print(message.getString());
    }
}
