/*
 * Client-side handlers that mirror the server's fruit caps using ClientCapsCache. Tooltips name
 * the owner of an infused item and, for Devil Fruit items, show either a ban notice or the user
 * count against the cap. Right-clicking a fruit is cancelled locally when it is banned, or when it
 * is full and the player doesn't already hold it. The fruit checks wait until the cache holds
 * data.
 */
package com.jallavex.client;

import com.jallavex.limits.ClientCapsCache;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import xyz.pixelatedw.mineminenomi.data.entity.devilfruit.DevilFruitCapability;
import xyz.pixelatedw.mineminenomi.data.entity.devilfruit.IDevilFruit;
import xyz.pixelatedw.mineminenomi.items.AkumaNoMiItem;

@Mod.EventBusSubscriber(modid = "jallavex", value = Dist.CLIENT)
public class FruitLimitsClient {

  @SubscribeEvent
  public static void onTooltip(ItemTooltipEvent event) {
    CompoundTag tag = event.getItemStack().m_41783_();
    // The owner line needs both a stored owner name and a non-empty fruit inside the infusion
    // compound.
    if (tag != null && tag.m_128441_("jallavex_owner_name") && !tag.m_128469_("infusion").m_128461_("fruit").isEmpty()) {
      event.getToolTip().add(Component.m_237113_("Belongs to " + tag.m_128461_("jallavex_owner_name")).m_130940_(ChatFormatting.GRAY));
    }

    if (!(event.getItemStack().m_41720_() instanceof AkumaNoMiItem fruitItem) || !ClientCapsCache.hasData()) {
      return;
    }
    ResourceLocation id = fruitItem.getRegistryKey();
    // A banned fruit shows only the ban notice, and the early return skips the count line.
    if (ClientCapsCache.banned(id)) {
      event.getToolTip().add(Component.m_237113_("Banned on this server").m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
      return;
    }
    int count = ClientCapsCache.count(id);
    int limit = ClientCapsCache.limit(id);
    // With count 3 and limit 3 the line reads Users: 3/3 in red and the no-copies line follows;
    // with 1/3 it is gray and stands alone.
    event.getToolTip().add(Component.m_237113_("Users: " + count + "/" + limit).m_130940_(count >= limit ? ChatFormatting.RED : ChatFormatting.GRAY));
    if (count >= limit) {
      event.getToolTip().add(Component.m_237113_("No copies left. It returns when a user loses it.").m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
    }
  }

  @SubscribeEvent
  public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
    if (!event.getLevel().f_46443_
        || !(event.getItemStack().m_41720_() instanceof AkumaNoMiItem fruitItem)
        || !ClientCapsCache.hasData()) {
      return;
    }

    LocalPlayer player = Minecraft.m_91087_().f_91074_;
    if (player == null || event.getEntity() != player) {
      return;
    }

    ResourceLocation id = fruitItem.getRegistryKey();
    // False when the capability or its fruit is missing, or when the player holds a different
    // fruit.
    boolean ownsIt = DevilFruitCapability.get(player).flatMap(IDevilFruit::getDevilFruit).map(id::equals).orElse(false);
    // A player who already holds this fruit is not blocked by a full cap, but a ban blocks
    // everyone.
    if (ClientCapsCache.banned(id) || (!ownsIt && ClientCapsCache.count(id) >= ClientCapsCache.limit(id))) {
      event.setCanceled(true);
      event.setCancellationResult(InteractionResult.FAIL);
    }
  }
}
