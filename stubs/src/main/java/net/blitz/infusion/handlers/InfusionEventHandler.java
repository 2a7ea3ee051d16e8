// Stand-in for Infusion no Mi's net.blitz.infusion.handlers.InfusionEventHandler: a weapon with affinity and a Devil
// Fruit lying together on the ground fuse; the fruit is used up and registered to the new weapon copy.
package net.blitz.infusion.handlers;

import java.util.UUID;

import net.blitz.infusion.infusion.InfusedFruitsData;
import net.blitz.infusion.infusion.InfusionData;
import net.blitz.infusion.infusion.ZoanInfusions;
import net.blitz.infusion.init.InfusionWeapons;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import xyz.pixelatedw.mineminenomi.items.AkumaNoMiItem;

@Mod.EventBusSubscriber(modid = "infusion")
public final class InfusionEventHandler {
    private static final Logger LOGGER = LogManager.getLogger();
    /** The whole world, to list every item entity in it. */
    private static final AABB WORLD = new AABB(-3.0E7, -2.0E4, -3.0E7, 3.0E7, 2.0E4, 3.0E7);
    private static final UUID NOBODY = new UUID(0L, 0L);

    private InfusionEventHandler() {
    }

    /** At the end of each server tick, every free weapon with affinity lying beside a Devil Fruit takes it. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (event.phase != TickEvent.Phase.END || server == null) {
            return;
        }
        ServerLevel level = server.m_129783_();
        for (ItemEntity weapon : level.m_45976_(ItemEntity.class, WORLD)) {
            if (!weapon.m_6084_() || !takesFruit(weapon.m_32055_())) {
                continue;
            }
            for (ItemEntity fruit : level.m_45976_(ItemEntity.class, weapon.m_20191_().m_82400_(1.0))) {
                ResourceLocation fruitId = zoanId(fruit.m_32055_());
                if (fruit == weapon || !fruit.m_6084_() || fruitId == null) {
                    continue;
                }
                infuse(level, weapon, fruit, fruitId);
                if (!takesFruit(weapon.m_32055_())) {
                    break;
                }
            }
        }
    }

    /**
     * Seals the fruit into the weapon: a new copy id, the fruit registered to it (owner: the weapon's thrower, else
     * the fruit's, else nobody), one fruit used up. Refused when the fruit is registered to a weapon already.
     */
    private static void infuse(ServerLevel level, ItemEntity weapon, ItemEntity fruit, ResourceLocation fruitId) {
        ItemStack fruitStack = fruit.m_32055_();
        if (!weapon.m_6084_() || !fruit.m_6084_() || !takesFruit(weapon.m_32055_())
                || !fruitId.equals(fruitId(fruitStack))) {
            return;
        }
        InfusedFruitsData data = InfusedFruitsData.get();
        if (data == null) {
            return;
        }
        InfusedFruitsData.Entry taken = data.get(fruitId);
        if (taken != null) {
            LOGGER.debug("{} is already sealed into weapon {}; not infused", fruitId, taken.id());
            return;
        }
        Entity thrower = weapon.m_19749_() != null ? weapon.m_19749_() : fruit.m_19749_();
        UUID owner = thrower != null ? thrower.m_20148_() : NOBODY;
        UUID id = UUID.randomUUID();
        ItemStack infused = weapon.m_32055_().m_41777_();
        InfusionData.setFruit(infused, fruitId, id);
        data.register(fruitId, id, owner);
        fruitStack.m_41774_(1);
        if (fruitStack.m_41619_()) {
            fruit.m_146870_();
        }
        weapon.m_32045_(infused);
        LOGGER.info("{} infused into {} (weapon {}, owner {})", fruitId,
                ForgeRegistries.ITEMS.getKey(infused.m_41720_()), id, owner);
    }

    /** Right-clicking a supported weapon attunes it: it gains the affinity a fruit needs to fuse with it. */
    @SubscribeEvent
    public static void onRightClick(PlayerInteractEvent.RightClickItem event) {
        ItemStack stack = event.getItemStack();
        if (event.getLevel().m_5776_() || !InfusionWeapons.isSupported(stack) || InfusionData.hasAffinity(stack)) {
            return;
        }
        InfusionData.setAffinity(stack, true);
        event.getEntity().m_213846_(Component.m_237113_("The weapon resonates: a Zoan fruit lying beside it can be sealed into it."));
    }

    /** A supported weapon with affinity and no fruit yet. */
    private static boolean takesFruit(ItemStack stack) {
        return InfusionWeapons.isSupported(stack) && InfusionData.hasAffinity(stack)
                && InfusionData.getFruit(stack) == null;
    }

    /** The Devil Fruit's id, or null when the stack is no Devil Fruit. */
    private static ResourceLocation fruitId(ItemStack stack) {
        return !stack.m_41619_() && stack.m_41720_() instanceof AkumaNoMiItem item ? item.getRegistryKey() : null;
    }

    /** A Zoan fruit's id, the only kind that can be infused, or null. */
    private static ResourceLocation zoanId(ItemStack stack) {
        ResourceLocation id = fruitId(stack);
        return id != null && ZoanInfusions.all().stream().anyMatch(zoan -> zoan.fruit().equals(id)) ? id : null;
    }
}
