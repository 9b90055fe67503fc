/* Stand-in for Forge 47's ModConfig, not the real class. */
package net.minecraftforge.fml.config;

import net.minecraftforge.common.ForgeConfigSpec;

public class ModConfig {
    public enum Type {
        COMMON
    }

    private final ForgeConfigSpec spec;
    private final String fileName;

    /**
     * The type is ignored here; Forge's ModConfig keeps it and returns it from getType.
     */
    public ModConfig(Type type, ForgeConfigSpec spec, String fileName) {
        this.spec = spec;
        this.fileName = fileName;
    }

    public ForgeConfigSpec getSpec() {
        return spec;
    }

    public String getFileName() {
        return fileName;
    }
}
