// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: a connected player; what it is told goes to the console as "[to name]".
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;

/**
 * Stands in for a connected player; messages are printed to the server console with a "[to name]"
 * prefix, unlike Minecraft, which sends them to the player's client as chat packets.
 */
public class ServerPlayer extends Player implements CommandSource {
    /** server */
    public final MinecraftServer f_8924_;
    /** connection */
    public ServerGamePacketListenerImpl f_8906_;
    private GameType gameMode = GameType.SURVIVAL;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(new Connection());
        net.minecraft.core.BlockPos spawn = level.m_220360_();
        m_6034_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5);
    }

    @Override
    public boolean m_7500_() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean m_5833_() {
        return gameMode == GameType.SPECTATOR;
    }

    /** setGameMode */
    public boolean m_143403_(GameType mode) {
        if (mode == gameMode) {
            return false;
        }
        gameMode = mode;
        m_150110_().f_35936_ = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        if (!m_150110_().f_35936_) {
            m_150110_().f_35935_ = false;
        }
        return true;
    }

    @Override
    public void m_213846_(Component message) {
        f_8924_.print("[to " + m_36316_().getName() + "] " + message.getString());
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        f_8924_.print("[to " + m_36316_().getName() + (actionBar ? ", above the hotbar] " : "] ") + message.getString());
    }

    /** createCommandSourceStack */
    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(this, f_8924_.m_129944_(m_36316_()), m_36316_().getName(), f_8924_, this);
    }

    /** Opens a container screen, as right-clicking a chest does. */
    public void openMenu(Container container) {
        m_6915_();
        f_36096_ = new AbstractContainerMenu(container, m_150109_());
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, f_36096_));
    }

    /** closeContainer: the cursor stack goes back into the inventory. */
    public void m_6915_() {
        if (f_36096_ == f_36095_) {
            return;
        }
        AbstractContainerMenu closing = f_36096_;
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, closing));
        f_36096_ = f_36095_;
        if (!closing.m_142621_().m_41619_()) {
            m_150109_().m_36054_(closing.m_142621_());
            if (!closing.m_142621_().m_41619_()) {
                m_7197_(closing.m_142621_(), false, true);
            }
            closing.m_142503_(net.minecraft.world.item.ItemStack.f_41583_);
        }
    }
}
