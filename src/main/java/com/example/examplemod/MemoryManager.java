/*
 * Measures heap use, runs cache resets with an optional garbage collection, and keeps one stored
 * snapshot for comparisons. The public entry points that touch shared state are synchronized on
 * the class, so a clean and a snapshot never interleave. A clean stamps lastCleanNanos and later
 * calls inside cleanCooldownSeconds return a skipped result; a snapshot captures FuriaDedup
 * counters and swaps itself in as the new baseline.
 */
package com.example.examplemod;

import com.example.examplemod.optimization.FuriaDedup;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class MemoryManager {
    private static final Logger LOGGER = LogManager.getLogger(FuriaMemoryMod.MODID);
    /**
     * Heap sizes are turned into megabytes by integer division, so partial megabytes are dropped.
     */
    private static final long BYTES_PER_MB = 1024L * 1024L;

    /**
     * Zero marks "never cleaned", so the first clean always runs regardless of the cooldown.
     */
    private static volatile long lastCleanNanos = 0L;
    /**
     * Read and written only inside synchronized takeSnapshot; it stays null until the first
     * snapshot.
     */
    private static Snapshot lastSnapshot;

    private MemoryManager() {
    }

    /**
     * When skippedByCooldown is true, beforeMB equals afterMB, the freed and released counts are
     * zero, and cooldownRemainingSeconds holds the wait; otherwise the wait is 0.
     */
    public record CleanResult(
            long beforeMB,
            long afterMB,
            long freedMB,
            int reactivatedModules,
            int releasedVertexEntries,
            boolean skippedByCooldown,
            long cooldownRemainingSeconds
    ) {
    }

    public record Snapshot(
            long usedHeapMB,
            long committedHeapMB,
            long stringTagRequests,
            long stringTagHits,
            long resourceRequests,
            long resourceHits,
            long vertexRequests,
            long vertexHits,
            int vertexLookupEntries,
            long vertexCachePeakEntries
    ) {
    }

    public record SnapshotResult(
            Snapshot previous,
            Snapshot current
    ) {
    }

    /**
     * Both public clean methods lock the class, so the cooldown check and the timestamp update in
     * clean cannot race.
     */
    public static synchronized CleanResult forceClean() {
        return clean(false);
    }

    public static synchronized CleanResult forceCleanAndCollect() {
        return clean(true);
    }

    private static CleanResult clean(boolean requestGarbageCollection) {
        // The long literal forces 64-bit multiplication, so 3600 seconds does not overflow an int.
        long cooldownNanos = FuriaConfig.cleanCooldownSeconds * 1_000_000_000L;
        long now = System.nanoTime();
        long elapsed = now - lastCleanNanos;

        // A cooldown of 0 skips this check entirely. For example, a 30 s cooldown with 12.5 s
        // elapsed leaves 17.5 s, which becomes 17 + 1 = 18.
        if (lastCleanNanos != 0L && cooldownNanos > 0L && elapsed < cooldownNanos) {
            // Rounded up so the remaining time never shows as 0 s.
            long remaining = ((cooldownNanos - elapsed) / 1_000_000_000L) + 1L;
            // The heap is read only to fill both before and after with the same value; nothing is
            // released.
            long current = usedHeapMB();

            return new CleanResult(
                    current,
                    current,
                    0L,
                    0,
                    0,
                    true,
                    remaining
            );
        }

        // The stamp is set before the reset, so even if the reset throws, the cooldown has already
        // started.
        lastCleanNanos = now;

        long before = usedHeapMB();
        // The released-entry and reactivated-module counts reported to the caller come straight
        // from this reset.
        FuriaDedup.ResetResult reset = FuriaDedup.reset();

        if (requestGarbageCollection) {
            System.gc();
        }

        long after = usedHeapMB();
        // Clamped at zero because allocation by other threads can make the heap grow between the
        // two readings.
        long freed = Math.max(0L, before - after);

        LOGGER.info(
                "[FuriaMemory] Limpeza de caches: {} entradas de vertices descartadas, {} modulos reativados, GC manual: {}",
                reset.releasedVertexEntries(),
                reset.reactivatedModules(),
                requestGarbageCollection
        );

        return new CleanResult(
                before,
                after,
                freed,
                reset.reactivatedModules(),
                reset.releasedVertexEntries(),
                false,
                0L
        );
    }

    /**
     * Builds the current snapshot from live readings, hands back the prior one for comparison, and
     * stores the new one as the next baseline.
     */
    public static synchronized SnapshotResult takeSnapshot() {
        Snapshot current = new Snapshot(
                usedHeapMB(),
                committedHeapMB(),
                FuriaDedup.stringTagRequests(),
                FuriaDedup.stringTagHits(),
                FuriaDedup.resourceRequests(),
                FuriaDedup.resourceHits(),
                FuriaDedup.vertexRequests(),
                FuriaDedup.vertexHits(),
                FuriaDedup.vertexLookupEntries(),
                FuriaDedup.vertexCachePeakEntries()
        );

        Snapshot previous = lastSnapshot;
        lastSnapshot = current;

        return new SnapshotResult(previous, current);
    }

    public static long usedHeapMB() {
        Runtime runtime = Runtime.getRuntime();

        // Used heap is committed minus free; for example, 1.5 MB in use reports as 1 after
        // truncation.
        return (runtime.totalMemory() - runtime.freeMemory()) / BYTES_PER_MB;
    }

    public static long maxHeapMB() {
        return Runtime.getRuntime().maxMemory() / BYTES_PER_MB;
    }

    public static long committedHeapMB() {
        return Runtime.getRuntime().totalMemory() / BYTES_PER_MB;
    }
}
