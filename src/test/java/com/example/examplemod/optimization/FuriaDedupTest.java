/*
 * Exercises the deduplication pools through their static state: the StringTag pool switching
 * itself off when its hit rate stays below the floor, and forceClean bringing it back; the vertex
 * cache cap; and the ranking of namespaces. Because the state is shared, the cap test restores the
 * default cap and resets the pools when it finishes.
 */
package com.example.examplemod.optimization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.examplemod.FuriaConfig;
import com.example.examplemod.FuriaMemoryReportCommand;
import com.example.examplemod.MemoryManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.StringTag;

import org.junit.jupiter.api.Test;

class FuriaDedupTest {

    @Test
    void aPoolUnderTheFloorTurnsOffAfterAFullSampleAndCleanBringsItBack() {
        FuriaConfig.minHitRatePercent = 25;
        FuriaConfig.cleanCooldownSeconds = 0;
        // The 100000 tags are all distinct, so the hit rate is 0%, below the 25% floor, once the
        // full sample is done.
        for (int i = 0; i < 100_000; i++) {
            FuriaDedup.internStringTag(StringTag.valueOf("tag" + i));
        }
        List<String> report = new ArrayList<>();
        FuriaMemoryReportCommand.printReport(new CommandSourceStack(4, report::add));

        assertEquals("  [AUTO-OFF] taxa de acerto 0% apos 100000 chamadas", report.get(2));
        // Only this one module was off, and reactivation also clears its request count.
        assertEquals(1, MemoryManager.forceClean().reactivatedModules());
        assertTrue(FuriaDedup.isStringTagActive());
        assertEquals(0, FuriaDedup.stringTagRequests());
    }

    @Test
    void theVertexCacheStopsGrowingAtItsCap() {
        FuriaConfig.vertexCacheCap = 1_000;
        FuriaDedup.reset();
        // Cap 1000 with 1001 distinct arrays: the last one, {1000, -1}, is not stored. Sending it
        // again below is a miss, while {0, -1} is a hit, so hits rise by exactly 1 and the entry
        // count stays at 1000.
        for (int i = 0; i <= 1_000; i++) {
            FuriaDedup.internVertexData(new int[] {i, -1});
        }
        long hits = FuriaDedup.vertexHits();
        FuriaDedup.internVertexData(new int[] {1_000, -1});
        FuriaDedup.internVertexData(new int[] {0, -1});

        assertEquals(1_000, FuriaDedup.vertexLookupEntries());
        assertEquals(hits + 1, FuriaDedup.vertexHits());
        FuriaConfig.vertexCacheCap = 200_000;
        FuriaDedup.reset();
    }

    @Test
    void topNamespacesAreTheLargestFirstUpToTheLimit() {
        // The counts are a = 3, c = 2, b = 1; with a limit of 2, b is left out, so the two false
        // notes do not lift b past c.
        for (String namespace : List.of("a", "c", "a", "b", "c", "a")) {
            FuriaDedup.noteNamespace(namespace, true);
        }
        FuriaDedup.noteNamespace("b", false);
        FuriaDedup.noteNamespace("b", false);

        assertEquals(List.of(Map.entry("a", 3L), Map.entry("c", 2L)), FuriaDedup.topNamespaces(2));
    }
}
