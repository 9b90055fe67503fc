package com.example.examplemod.optimization;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.LoadingModList;

/**
 * Detects whether ModernFix is loaded so Furia can cede responsibility for overlapping optimizations.
 * Forge's ModList is asked first; when it is not available yet, the LoadingModList is consulted
 * instead. Any failure is treated as the mod being absent.
 */
public final class ModCompat {

    private ModCompat() {}

    /**
     * null means ModList has not answered yet. Once ModList answers, the cache holds TRUE or
     * FALSE.
     */
    private static volatile Boolean modernFixCached;

    public static boolean hasModernFix() {
        Boolean cached = modernFixCached;
        if (cached != null) {
            return cached;
        }

        // Only an answer from ModList is cached. The LoadingModList fallback is used while ModList is
        // not available yet and is queried again on every call until ModList answers.
        Boolean late = queryModList("modernfix");
        if (late != null) {
            modernFixCached = late;
            return late;
        }
        return queryLoadingModList("modernfix");
    }

    /**
     * Returns null rather than false when ModList is unavailable or throws, so the caller can tell
     * "unknown" from "absent".
     */
    private static Boolean queryModList(String modId) {
        try {
            ModList list = ModList.get();
            if (list == null) {
                return null;
            }
            return list.isLoaded(modId);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Looks up the mod files the loader already knows. Any throwable counts as absent.
     */
    private static boolean queryLoadingModList(String modId) {
        try {
            LoadingModList list = LoadingModList.get();
            return list != null && list.getModFileById(modId) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Convenience for diagnostic messages. */
    public static String describe() {
        // Goes through hasModernFix, so this call may query ModList and fill the cache.
        return hasModernFix()
                ? "ModernFix detectado (modulo DataFixer cedido para ele)"
                : "nenhum mod de otimizacao conhecido detectado";
    }
}
