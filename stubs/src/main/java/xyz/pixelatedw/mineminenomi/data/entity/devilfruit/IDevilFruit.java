// Stand-in for Mine Mine no Mi's xyz.pixelatedw.mineminenomi.data.entity.devilfruit.IDevilFruit: the fruit a player ate.
package xyz.pixelatedw.mineminenomi.data.entity.devilfruit;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import xyz.pixelatedw.mineminenomi.items.AkumaNoMiItem;

public interface IDevilFruit {
    Optional<ResourceLocation> getDevilFruit();

    void setDevilFruit(AkumaNoMiItem fruit);

    void removeDevilFruit();

    boolean hasYamiPower();

    void setYamiPower(boolean value);

    boolean hasAwakenedFruit();

    void setAwakenedFruit(boolean value);

    /** Drops any transformation the fruit gave. */
    void clearMorphs();
}
