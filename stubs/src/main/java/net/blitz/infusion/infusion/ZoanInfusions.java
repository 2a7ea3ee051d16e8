// Stand-in for Infusion no Mi's net.blitz.infusion.infusion.ZoanInfusions: the Zoan fruits a weapon can take, with
// the animal each gives.
package net.blitz.infusion.infusion;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

public final class ZoanInfusions {
    private static final List<ZoanInfusion> ALL;

    static {
        List<ZoanInfusion> all = new ArrayList<>();
        String[][] zoans = {
                {"ushi_ushi_no_mi_bison", "bison"}, {"inu_inu_no_mi_jackal", "jackal"}, {"uma_uma_no_mi", "horse"},
                {"mogu_mogu_no_mi", "mole"}, {"kame_kame_no_mi", "turtle"}, {"ushi_ushi_no_mi_giraffe", "giraffe"},
                {"inu_inu_no_mi_wolf", "wolf"}, {"neko_neko_no_mi_leopard", "leopard"},
                {"tori_tori_no_mi_falcon", "falcon"}, {"zou_zou_no_mi", "elephant"},
                {"mushi_mushi_no_mi_kabutomushi", "kabutomushi"}, {"sara_sara_no_mi_axolotl", "axolotl"},
                {"hito_hito_no_mi", "human"}, {"tori_tori_no_mi_phoenix", "phoenix"},
                {"zou_zou_no_mi_mammoth", "mammoth"}, {"ryu_ryu_no_mi_allosaurus", "allosaurus"},
                {"ryu_ryu_no_mi_spinosaurus", "spinosaurus"}, {"ryu_ryu_no_mi_pteranodon", "pteranodon"}};
        for (String[] zoan : zoans) {
            all.add(new ZoanInfusion(new ResourceLocation("mineminenomi", zoan[0]), zoan[1]));
        }
        ALL = List.copyOf(all);
    }

    private ZoanInfusions() {
    }

    public static List<ZoanInfusion> all() {
        return ALL;
    }

    public record ZoanInfusion(ResourceLocation fruit, String animal) {
    }
}
