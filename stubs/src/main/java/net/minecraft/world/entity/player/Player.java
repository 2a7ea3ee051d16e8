// Stand-in for Minecraft's net.minecraft.world.entity.player.Player.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    private final SimpleContainer enderChest = new SimpleContainer(27);
    private final Abilities abilities = new Abilities();
    /** inventoryMenu */
    public final AbstractContainerMenu f_36095_ = new AbstractContainerMenu(inventory);
    /** containerMenu */
    public AbstractContainerMenu f_36096_ = f_36095_;

    protected Player(Level level, GameProfile profile) {
        super(level);
        this.profile = profile;
        m_20084_(profile.getId());
    }

    /** getInventory */
    public Inventory m_150109_() {
        return inventory;
    }

    /** getEnderChestInventory */
    public SimpleContainer m_36327_() {
        return enderChest;
    }

    /** getAbilities */
    public Abilities m_150110_() {
        return abilities;
    }

    /** getGameProfile */
    public GameProfile m_36316_() {
        return profile;
    }

    /** isCreative */
    public abstract boolean m_7500_();

    /** isSpectator */
    public abstract boolean m_5833_();

    /** sendSystemMessage */
    public abstract void m_213846_(Component message);

    /** displayClientMessage: in chat, or above the hotbar. */
    public abstract void m_5661_(Component message, boolean actionBar);

    @Override
    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.m_36056_() : inventory.m_8020_(40);
    }

    /** drop: throws the stack at the player's feet, not picked up for 40 ticks. */
    public ItemEntity m_7197_(ItemStack stack, boolean dropAround, boolean includeThrowerName) {
        if (stack.m_41619_()) {
            return null;
        }
        // Spawns at the player's feet without motion and ignores dropAround, unlike Minecraft,
        // which places it below eye height and throws or scatters it.
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20186_(), m_20189_(), stack);
        item.m_32010_(40);
        if (includeThrowerName) {
            item.m_32052_(m_20148_());
        }
        m_9236_().m_7967_(item);
        return item;
    }

    @Override
    public void m_8119_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        super.m_8119_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    @Override
    public CompoundTag m_20240_(CompoundTag tag) {
        super.m_20240_(tag);
        tag.m_128365_("Inventory", inventory.m_36026_(new net.minecraft.nbt.ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        tag.m_128365_("EnderItems", enderChest.save());
        CompoundTag flags = new CompoundTag();
        flags.m_128379_("flying", abilities.f_35935_);
        flags.m_128379_("mayfly", abilities.f_35936_);
        tag.m_128365_("abilities", flags);
        return tag;
    }

    @Override
    public void m_20258_(CompoundTag tag) {
        super.m_20258_(tag);
        inventory.m_36035_(tag.m_128437_("Inventory", 10));
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        enderChest.load(tag.m_128437_("EnderItems", 10));
        abilities.f_35935_ = tag.m_128469_("abilities").m_128471_("flying");
        abilities.f_35936_ = tag.m_128469_("abilities").m_128471_("mayfly");
    }
}
