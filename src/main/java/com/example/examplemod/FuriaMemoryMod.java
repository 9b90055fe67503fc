/*
 * Serves as the mod entry point: its constructor registers FuriaConfig.SPEC as a common config
 * file named "furiamemory-common.toml" and hooks common setup. Setup only logs the compatibility
 * description and the JVM's maximum heap in MB.
 */
package com.example.examplemod;

import com.example.examplemod.optimization.ModCompat;

import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(FuriaMemoryMod.MODID)
public final class FuriaMemoryMod {
    public static final String MODID = "furiamemory";
    private static final Logger LOGGER = LogManager.getLogger(MODID);

    public FuriaMemoryMod() {
        // Registration must happen in the constructor so the Loading event that fills
        // FuriaConfig's fields fires for this spec.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, FuriaConfig.SPEC, MODID + "-common.toml");
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::onCommonSetup);
    }

    private void onCommonSetup(FMLCommonSetupEvent event) {
        // ModCompat.describe is also printed at the end of the report command.
        LOGGER.info("[FuriaMemory] Inicializado. Compatibilidade: {}", ModCompat.describe());
        LOGGER.info("[FuriaMemory] Heap maximo da JVM: {} MB", MemoryManager.maxHeapMB());
    }
}
