// Stand-in for Mine Mine no Mi's mod class: registers the fruits, its config and, on the game bus, the player data,
// the dfboxes/wooden_box loot table and what happens when a fruit user dies.
package xyz.pixelatedw.mineminenomi;

import java.util.List;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import xyz.pixelatedw.mineminenomi.api.abilities.AbilityCategory;
import xyz.pixelatedw.mineminenomi.api.helpers.DevilFruitHelper;
import xyz.pixelatedw.mineminenomi.config.AbilitiesConfig;
import xyz.pixelatedw.mineminenomi.data.entity.ability.AbilityCapability;
import xyz.pixelatedw.mineminenomi.data.entity.devilfruit.DevilFruitCapability;
import xyz.pixelatedw.mineminenomi.data.entity.haki.HakiCapability;
import xyz.pixelatedw.mineminenomi.init.ModFruits;
import xyz.pixelatedw.mineminenomi.init.ModNetwork;
import xyz.pixelatedw.mineminenomi.init.ModValues;
import xyz.pixelatedw.mineminenomi.items.AkumaNoMiItem;
import xyz.pixelatedw.mineminenomi.packets.server.SSyncDevilFruitPacket;

@Mod("mineminenomi")
public class ModMain {
    public ModMain() {
        ModFruits.ITEMS.register(FMLJavaModLoadingContext.get().getModEventBus());
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, AbilitiesConfig.SPEC);
    }

    @Mod.EventBusSubscriber(modid = "mineminenomi")
    public static final class Events {
        private Events() {
        }

        @SubscribeEvent
        public static void attach(AttachCapabilitiesEvent<?> event) {
            if (event.getObject() instanceof Player) {
                event.addCapability(new ResourceLocation("mineminenomi", "devil_fruit"), new DevilFruitCapability());
                event.addCapability(new ResourceLocation("mineminenomi", "ability_data"), new AbilityCapability());
                event.addCapability(new ResourceLocation("mineminenomi", "haki_data"), new HakiCapability());
            }
        }

        /** Each roll of a wooden box gives one fruit of the first tier. */
        @SubscribeEvent
        public static void loot(ServerAboutToStartEvent event) {
            ResourceLocation id = new ResourceLocation("mineminenomi", "dfboxes/wooden_box");
            event.getServer().m_278653_().register(new LootTable(id, random -> {
                List<AkumaNoMiItem> tier = ModValues.DEVIL_FRUITS.stream().filter(fruit -> fruit.getTier() == 1).toList();
                ObjectArrayList<ItemStack> loot = new ObjectArrayList<>();
                loot.add(new ItemStack(tier.get(random.m_188503_(tier.size()))));
                return loot;
            }), id);
        }

        /** A fruit user who dies loses the fruit, which comes back into the world. */
        @SubscribeEvent
        public static void death(LivingDeathEvent event) {
            if (!(event.getEntity() instanceof Player player)) {
                return;
            }
            DevilFruitCapability.get(player).ifPresent(devilFruit -> {
                if (devilFruit.getDevilFruit().isEmpty()) {
                    return;
                }
                DevilFruitHelper.respawnDevilFruit(player, devilFruit);
                devilFruit.removeDevilFruit();
                devilFruit.setAwakenedFruit(false);
                AbilityCapability.get(player).ifPresent(data -> {
                    data.clearUnlockedAbilities(AbilityCategory.DEVIL_FRUITS.isCorePartofCategory());
                    data.clearEquippedAbilities(AbilityCategory.DEVIL_FRUITS.isAbilityPartofCategory());
                    data.clearPassiveAbilities(AbilityCategory.DEVIL_FRUITS.isAbilityPartofCategory());
                });
                ModNetwork.sendToAllTrackingAndSelf(new SSyncDevilFruitPacket(player), player);
            });
        }
    }
}
