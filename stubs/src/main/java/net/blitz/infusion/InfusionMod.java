// Stand-in for Infusion no Mi's mod class net.blitz.infusion.InfusionMod: the loader constructs it when the mod is present.
package net.blitz.infusion;

import net.minecraftforge.fml.common.Mod;

@Mod(InfusionMod.MODID)
public class InfusionMod {
    public static final String MODID = "infusion";

    public InfusionMod() {
    }
}
