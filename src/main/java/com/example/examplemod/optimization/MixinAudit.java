package com.example.examplemod.optimization;

/**
 * Records when each of our vanilla mixins actually executes a method body.
 *
 * <p>A mixin can look applied from the outside while its {@code @Inject} callbacks never fire. These
 * flags give a per-mixin "did you ever touch the hot path?" answer that can be queried later.
 *
 * <p>Flags are plain {@code volatile boolean} fields. Hot-path cost is one volatile write.
 */
public final class MixinAudit {

    private MixinAudit() {}

    /**
     * volatile, so a flag set on one thread is seen by readers on another.
     */
    private static volatile boolean stringTag;
    /**
     * Flags only ever go from false to true; nothing here clears them.
     */
    private static volatile boolean resourceLocation;
    private static volatile boolean compoundTag;
    private static volatile boolean listTag;
    private static volatile boolean bakedQuad;
    private static volatile boolean dataFixer;

    /**
     * Each mixin calls its mark before its config check, so true means the injection ran, not that
     * the feature acted.
     */
    public static void markStringTag() { stringTag = true; }

    public static void markResourceLocation() { resourceLocation = true; }

    public static void markCompoundTag() { compoundTag = true; }

    public static void markListTag() { listTag = true; }

    public static void markBakedQuad() { bakedQuad = true; }

    public static void markDataFixer() { dataFixer = true; }

    /**
     * Stays false if the matching injection never fired, including when require = 0 let a missing
     * target pass silently.
     */
    public static boolean stringTagExecuted() { return stringTag; }

    public static boolean resourceLocationExecuted() { return resourceLocation; }

    public static boolean compoundTagExecuted() { return compoundTag; }

    public static boolean listTagExecuted() { return listTag; }

    public static boolean bakedQuadExecuted() { return bakedQuad; }

    public static boolean dataFixerExecuted() { return dataFixer; }
}
