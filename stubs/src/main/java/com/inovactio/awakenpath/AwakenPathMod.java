// Stand-in for Awaken Path's mod class com.inovactio.awakenpath.AwakenPathMod: the loader constructs it when the mod is present.
package com.inovactio.awakenpath;

import net.minecraftforge.fml.common.Mod;

@Mod(AwakenPathMod.MODID)
public class AwakenPathMod {
    public static final String MODID = "awakenpath";

    public AwakenPathMod() {
    }
}
