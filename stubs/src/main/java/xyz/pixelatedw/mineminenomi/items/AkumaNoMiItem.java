// Stand-in for Mine Mine no Mi's xyz.pixelatedw.mineminenomi.items.AkumaNoMiItem: a Devil Fruit of a tier (1 common to
// 3 rare); eating it gives its power to the eater.
package xyz.pixelatedw.mineminenomi.items;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.pixelatedw.mineminenomi.api.helpers.DevilFruitHelper;

public class AkumaNoMiItem extends Item {
    private final int tier;

    public AkumaNoMiItem(int tier) {
        super(new Item.Properties().m_41487_(1));
        this.tier = tier;
    }

    public int getTier() {
        return tier;
    }

    public ResourceLocation getRegistryKey() {
        return ForgeRegistries.ITEMS.getKey(this);
    }

    /** "gomu_gomu_no_mi" is "Gomu Gomu no Mi"; "ushi_ushi_no_mi_giraffe" is "Ushi Ushi no Mi, Model: Giraffe". */
    public Component getDevilFruitName() {
        String path = getRegistryKey().m_135815_();
        int model = path.indexOf("_no_mi_");
        String base = model < 0 ? path : path.substring(0, model + "_no_mi".length());
        StringBuilder name = new StringBuilder();
        for (String word : base.split("_")) {
            name.append(name.length() > 0 ? " " : "").append(word.equals("no") ? word
                    : Character.toUpperCase(word.charAt(0)) + word.substring(1));
        }
        if (model >= 0) {
            String kind = path.substring(model + "_no_mi_".length());
            name.append(", Model: ").append(Character.toUpperCase(kind.charAt(0))).append(kind.substring(1).replace('_', ' '));
        }
        return Component.m_237113_(name.toString());
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        return getDevilFruitName();
    }

    /** Right-clicking starts eating it. */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.consume(player.m_21120_(hand));
    }

    /** Eaten: the eater gets the fruit and its abilities. */
    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        if (!level.m_5776_() && entity instanceof ServerPlayer player) {
            DevilFruitHelper.eat(player, this);
            stack.m_41774_(1);
        }
        return stack;
    }
}
