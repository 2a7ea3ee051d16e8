// Stand-in for Mine Mine no Mi's xyz.pixelatedw.mineminenomi.init.ModFruits: registers the Devil Fruits, by tier.
package xyz.pixelatedw.mineminenomi.init;

import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import xyz.pixelatedw.mineminenomi.items.AkumaNoMiItem;

public final class ModFruits {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.Keys.ITEMS, "mineminenomi");

    public static final RegistryObject<AkumaNoMiItem> YAMI_YAMI_NO_MI = fruit("yami_yami_no_mi", 3);

    static {
        // This stub registers only these fixed names in three tiers, while the Mine Mine no Mi mod
        // registers many more Devil Fruits.
        for (String name : new String[]{"gomu_gomu_no_mi", "bara_bara_no_mi", "sube_sube_no_mi", "bomu_bomu_no_mi",
                "kilo_kilo_no_mi", "hana_hana_no_mi", "doru_doru_no_mi", "baku_baku_no_mi", "supa_supa_no_mi",
                "ushi_ushi_no_mi_bison", "inu_inu_no_mi_jackal", "uma_uma_no_mi", "mogu_mogu_no_mi", "kame_kame_no_mi"}) {
            fruit(name, 1);
        }
        for (String name : new String[]{"mera_mera_no_mi", "suna_suna_no_mi", "hie_hie_no_mi", "moku_moku_no_mi",
                "ito_ito_no_mi", "ushi_ushi_no_mi_giraffe", "inu_inu_no_mi_wolf", "neko_neko_no_mi_leopard",
                "tori_tori_no_mi_falcon", "zou_zou_no_mi", "mushi_mushi_no_mi_kabutomushi", "hito_hito_no_mi",
                "sara_sara_no_mi_axolotl"}) {
            fruit(name, 2);
        }
        for (String name : new String[]{"gura_gura_no_mi", "goro_goro_no_mi", "pika_pika_no_mi", "magu_magu_no_mi",
                "ope_ope_no_mi", "tori_tori_no_mi_phoenix", "zou_zou_no_mi_mammoth", "ryu_ryu_no_mi_allosaurus",
                "ryu_ryu_no_mi_spinosaurus", "ryu_ryu_no_mi_pteranodon"}) {
            fruit(name, 3);
        }
    }

    private ModFruits() {
    }

    private static RegistryObject<AkumaNoMiItem> fruit(String name, int tier) {
        return ITEMS.register(name, () -> {
            AkumaNoMiItem fruit = new AkumaNoMiItem(tier);
            ModValues.DEVIL_FRUITS.add(fruit);
            return fruit;
        });
    }
}
