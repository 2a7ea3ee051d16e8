/*
 * Entry point of the mod: loading the class queues the fruit-cap loot modifier codec, and the
 * constructor registers the server config, the network setup and, if present, the Infusion bridge,
 * then attaches the loot modifier register to the mod event bus.
 */
package com.jallavex;

import com.jallavex.compat.InfusionBridge;
import com.jallavex.config.LimitsConfig;
import com.jallavex.loot.FruitCapLootModifier;
import com.jallavex.network.LimitsNetwork;
import com.mojang.serialization.Codec;

import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(DevilFruitLimits.MODID)
public class DevilFruitLimits {

    /** Mod id, also the namespace of the loot modifier registry. */
    public static final String MODID = "jallavex";
    public static final Logger LOGGER = LogManager.getLogger();

    /**
     * Deferred register for loot modifier codecs, keyed by the mod id namespace.
     */
    private static final DeferredRegister<Codec<? extends IGlobalLootModifier>> LOOT_MODIFIERS =
            DeferredRegister.create(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, MODID);

    static {
        // Runs at class load, before the constructor hands the register to the mod event bus.
        LOOT_MODIFIERS.register("fruit_caps", () -> FruitCapLootModifier.CODEC);
    }

    public DevilFruitLimits() {
        // A SERVER config is stored per world and loads when a server starts, not at game launch.
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, LimitsConfig.SPEC);
        LimitsNetwork.register();
        // Bridge code is touched only when a mod with id "infusion" is loaded.
        if (ModList.get().isLoaded("infusion")) {
            InfusionBridge.register();
            LOGGER.info("Infusion no Mi found: infused weapons count as copies of their fruit, and full fruits can't be infused.");
        }
        LOOT_MODIFIERS.register(FMLJavaModLoadingContext.get().getModEventBus());
        // Drop the cached limits whenever the config is loaded or reloaded.
        FMLJavaModLoadingContext.get().getModEventBus().addListener((ModConfigEvent.Reloading e) -> LimitsConfig.invalidate());
        FMLJavaModLoadingContext.get().getModEventBus().addListener((ModConfigEvent.Loading e) -> LimitsConfig.invalidate());
    }
}
