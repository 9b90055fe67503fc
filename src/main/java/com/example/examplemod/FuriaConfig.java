/*
 * Declares the mod's common configuration schema and mirrors its values into public volatile
 * fields that other code reads directly. The static initializer builds SPEC with two sections,
 * "modules" holding on/off switches and "tuning" holding bounded integers, and keeps a handle for
 * each entry. On the config Loading and Reloading events, sync copies every handle's current value
 * into its matching field. Until the first Loading event arrives, readers see the field
 * initializers, which match the defaults given to the builder.
 */
package com.example.examplemod;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;

@Mod.EventBusSubscriber(modid = FuriaMemoryMod.MODID, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FuriaConfig {
    /**
     * Built once in the static initializer and registered by the mod constructor; sync compares
     * incoming events against this exact instance.
     */
    public static final ForgeConfigSpec SPEC;

    private static final ForgeConfigSpec.BooleanValue CFG_STRING_TAG;
    private static final ForgeConfigSpec.BooleanValue CFG_RESOURCE_LOCATION;
    private static final ForgeConfigSpec.BooleanValue CFG_COMPOUND_TAG;
    private static final ForgeConfigSpec.BooleanValue CFG_LIST_TAG;
    private static final ForgeConfigSpec.BooleanValue CFG_VERTEX;
    private static final ForgeConfigSpec.BooleanValue CFG_LAZY_DFU;
    private static final ForgeConfigSpec.IntValue CFG_MIN_HIT_RATE;
    private static final ForgeConfigSpec.IntValue CFG_VERTEX_CACHE_CAP;
    private static final ForgeConfigSpec.IntValue CFG_MAX_STRING_LEN;
    private static final ForgeConfigSpec.IntValue CFG_CLEAN_COOLDOWN;

    /**
     * Each volatile field is written only by sync and read from other threads without locking, so
     * volatile makes a reload visible to them. Field names differ from some config keys:
     * vertexDedup is stored under "bakedQuadVertexDedup".
     */
    public static volatile boolean stringTagDedup = true;
    public static volatile boolean resourceLocationDedup = true;
    public static volatile boolean compoundTagCompact = true;
    public static volatile boolean listTagTrim = true;
    public static volatile boolean vertexDedup = true;
    public static volatile boolean lazyDataFixer = false;

    /**
     * The defaults here must stay equal to the defaults passed to defineInRange, or behaviour
     * before the first load will differ from a freshly generated file.
     */
    public static volatile int minHitRatePercent = 25;
    public static volatile int vertexCacheCap = 200_000;
    public static volatile int maxInternedStringLength = 256;
    public static volatile int cleanCooldownSeconds = 30;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        // push opens a TOML section and pop closes it; every define between them lands under
        // "modules".
        b.comment("Modulos de reducao de memoria.").push("modules");
        CFG_STRING_TAG = b.comment("Deduplica StringTag do NBT.").define("stringTagDedup", true);
        CFG_RESOURCE_LOCATION = b.comment("Deduplica namespace/path de ResourceLocation.").define("resourceLocationDedup", true);
        CFG_COMPOUND_TAG = b.comment("Compacta o HashMap interno de CompoundTag.").define("compoundTagCompact", true);
        CFG_LIST_TAG = b.comment("Faz trimToSize no ArrayList interno de ListTag.").define("listTagTrim", true);
        CFG_VERTEX = b.comment("Cliente: deduplica vertices de BakedQuad durante o baking.").define("bakedQuadVertexDedup", true);
        CFG_LAZY_DFU = b.comment("EXPERIMENTAL: adia a otimizacao do DataFixerUpper.").define("lazyDataFixer", false);
        b.pop();

        b.comment("Ajuste fino.").push("tuning");
        // Out-of-range file values are held to the declared bounds by the spec, so
        // minHitRatePercent stays within 0 to 99 and cleanCooldownSeconds within 0 to 3600, where
        // 0 turns the clean cooldown off.
        CFG_MIN_HIT_RATE = b.comment("Taxa minima de acerto para manter um pool ativo.").defineInRange("minHitRatePercent", 25, 0, 99);
        CFG_VERTEX_CACHE_CAP = b.comment("Maximo de entradas do cache de vertices.").defineInRange("vertexCacheCap", 200_000, 1_000, 5_000_000);
        CFG_MAX_STRING_LEN = b.comment("Strings maiores que isto nao entram no pool.").defineInRange("maxInternedStringLength", 256, 16, 8192);
        CFG_CLEAN_COOLDOWN = b.comment("Cooldown, em segundos, do comando clean.").defineInRange("cleanCooldownSeconds", 30, 0, 3600);
        b.pop();

        // Building must come after every define, because the handles above are only valid against
        // the spec they were defined on.
        SPEC = b.build();
    }

    private FuriaConfig() {
    }

    @SubscribeEvent
    public static void onLoad(ModConfigEvent.Loading event) {
        sync(event);
    }

    @SubscribeEvent
    public static void onReload(ModConfigEvent.Reloading event) {
        sync(event);
    }

    private static void sync(ModConfigEvent event) {
        // Events for any other config of the mod are ignored, so only this spec's values overwrite
        // the fields.
        if (event.getConfig().getSpec() != SPEC) {
            return;
        }

        // The fields are written one at a time, so a reader running during a reload can briefly
        // see a mix of old and new values.
        stringTagDedup = CFG_STRING_TAG.get();
        resourceLocationDedup = CFG_RESOURCE_LOCATION.get();
        compoundTagCompact = CFG_COMPOUND_TAG.get();
        listTagTrim = CFG_LIST_TAG.get();
        vertexDedup = CFG_VERTEX.get();
        lazyDataFixer = CFG_LAZY_DFU.get();
        minHitRatePercent = CFG_MIN_HIT_RATE.get();
        vertexCacheCap = CFG_VERTEX_CACHE_CAP.get();
        maxInternedStringLength = CFG_MAX_STRING_LEN.get();
        cleanCooldownSeconds = CFG_CLEAN_COOLDOWN.get();
    }
}
