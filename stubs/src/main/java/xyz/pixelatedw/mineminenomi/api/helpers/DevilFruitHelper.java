// Stand-in for Mine Mine no Mi's xyz.pixelatedw.mineminenomi.api.helpers.DevilFruitHelper: eating, One Fruit per World
// lookups and a dead user's fruit coming back into the world.
package xyz.pixelatedw.mineminenomi.api.helpers;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.pixelatedw.mineminenomi.abilities.FlyAbility;
import xyz.pixelatedw.mineminenomi.api.abilities.Ability;
import xyz.pixelatedw.mineminenomi.api.abilities.AbilityAttributeModifier;
import xyz.pixelatedw.mineminenomi.api.abilities.AbilityCategory;
import xyz.pixelatedw.mineminenomi.api.abilities.AbilityCore;
import xyz.pixelatedw.mineminenomi.api.abilities.IAbility;
import xyz.pixelatedw.mineminenomi.config.AbilitiesConfig;
import xyz.pixelatedw.mineminenomi.config.ServerConfig;
import xyz.pixelatedw.mineminenomi.data.entity.ability.AbilityCapability;
import xyz.pixelatedw.mineminenomi.data.entity.ability.IAbilityData;
import xyz.pixelatedw.mineminenomi.data.entity.devilfruit.DevilFruitCapability;
import xyz.pixelatedw.mineminenomi.data.entity.devilfruit.IDevilFruit;
import xyz.pixelatedw.mineminenomi.data.world.OneFruitWorldData;
import xyz.pixelatedw.mineminenomi.handlers.ability.ProgressionHandler;
import xyz.pixelatedw.mineminenomi.init.ModFruits;
import xyz.pixelatedw.mineminenomi.init.ModNetwork;
import xyz.pixelatedw.mineminenomi.init.ModValues;
import xyz.pixelatedw.mineminenomi.items.AkumaNoMiItem;
import xyz.pixelatedw.mineminenomi.packets.server.SSyncAbilityDataPacket;
import xyz.pixelatedw.mineminenomi.packets.server.SSyncDevilFruitPacket;

public final class DevilFruitHelper {
    private DevilFruitHelper() {
    }

    private static boolean oneFruitPerWorld() {
        return AbilitiesConfig.ONE_FRUIT_PER_WORLD.get() != ServerConfig.OneFruitPerWorldLogic.NONE;
    }

    /** Fruits that fly: birds, flying dinosaurs and smoke. */
    private static boolean flies(ResourceLocation fruit) {
        String path = fruit.m_135815_();
        return path.startsWith("tori_tori_no_mi") || path.equals("ryu_ryu_no_mi_pteranodon") || path.equals("moku_moku_no_mi");
    }

    /**
     * The fruit itself when One Fruit per World lets it exist, else another free fruit of its tier, or null.
     */
    @Nullable
    public static AkumaNoMiItem findAvailableOneFruit(Level level, @Nullable Item item) {
        if (!(item instanceof AkumaNoMiItem fruit)) {
            return null;
        }
        OneFruitWorldData data = OneFruitWorldData.get();
        if (!oneFruitPerWorld() || data == null || data.isFruitAvailable(fruit.getRegistryKey())) {
            return fruit;
        }
        List<AkumaNoMiItem> free = ModValues.DEVIL_FRUITS.stream()
                .filter(other -> other.getTier() == fruit.getTier() && data.isFruitAvailable(other.getRegistryKey()))
                .toList();
        return free.isEmpty() ? null : free.get(level.m_213780_().m_188503_(free.size()));
    }

    /** A fruit user died: the fruit is lost, and comes back as an item where they fell if it may. */
    public static boolean respawnDevilFruit(LivingEntity entity, IDevilFruit devilFruit) {
        Optional<ResourceLocation> key = devilFruit.getDevilFruit();
        if (key.isEmpty()) {
            return false;
        }
        OneFruitWorldData data = OneFruitWorldData.get();
        if (data != null && entity instanceof Player player) {
            data.lostOneFruit(key.get(), player, "Died");
        }
        AkumaNoMiItem fruit = findAvailableOneFruit(entity.m_9236_(), ForgeRegistries.ITEMS.getValue(key.get()));
        if (fruit == null) {
            return false;
        }
        entity.m_9236_().m_7967_(new ItemEntity(entity.m_9236_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), new ItemStack(fruit)));
        return true;
    }

    /** The eater gets the fruit (Yami Yami's power on top of another fruit), its ability and, for flyers, flight. */
    public static void eat(ServerPlayer player, AkumaNoMiItem fruit) {
        IDevilFruit devilFruit = DevilFruitCapability.get(player).orElseThrow();
        IAbilityData abilities = AbilityCapability.get(player).orElseThrow();
        ResourceLocation key = fruit.getRegistryKey();
        boolean yami = fruit == ModFruits.YAMI_YAMI_NO_MI.get();
        if (yami && devilFruit.getDevilFruit().isPresent() && !devilFruit.getDevilFruit().get().equals(key)) {
            devilFruit.setYamiPower(true);
        } else {
            devilFruit.setDevilFruit(fruit);
        }
        AbilityCore power = AbilityCore.of(key.m_135815_(), AbilityCategory.DEVIL_FRUITS, Ability::new);
        abilities.addUnlockedAbility(power);
        IAbility ability = power.createAbility();
        abilities.addEquippedAbility(ability);
        AttributeInstance damage = player.m_21051_(ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation("generic.attack_damage")));
        UUID modifierId = UUID.nameUUIDFromBytes(key.toString().getBytes());
        if (damage != null && damage.m_22122_().stream().noneMatch(m -> m.m_22209_().equals(modifierId))) {
            damage.m_22118_(new AbilityAttributeModifier(modifierId, ability, key.m_135815_(), 2.0, AttributeModifier.Operation.ADDITION));
        }
        if (flies(key)) {
            AbilityCore flight = AbilityCore.of(key.m_135815_() + "_flight", AbilityCategory.DEVIL_FRUITS, FlyAbility::new);
            abilities.addUnlockedAbility(flight);
            abilities.addPassiveAbility(flight.createAbility());
            player.m_150110_().f_35936_ = true;
            player.m_150110_().f_35935_ = true;
            player.f_8906_.m_9829_(new ClientboundPlayerAbilitiesPacket(player.m_150110_()));
        }
        OneFruitWorldData data = OneFruitWorldData.get();
        if (oneFruitPerWorld() && data != null) {
            data.addOneFruit(key, player.m_20148_(), "Eaten");
        }
        ProgressionHandler.checkForRacialUnlocks(player);
        ModNetwork.sendToAllTrackingAndSelf(new SSyncDevilFruitPacket(player), player);
        ModNetwork.sendToAllTrackingAndSelf(new SSyncAbilityDataPacket(player), player);
    }
}
