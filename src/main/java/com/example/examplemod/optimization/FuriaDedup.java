package com.example.examplemod.optimization;

import com.example.examplemod.FuriaConfig;
import com.example.examplemod.FuriaMemoryMod;
import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.nbt.StringTag;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Three cooperating deduplication pools kept under one umbrella because they share an audit
 * requirement: each pool must self-disable when its hit rate falls under the configured floor, so
 * we never pay the intern cost on a workload that does not benefit. Centralizing the counter +
 * threshold + warn pattern keeps the audit consistent across modules.
 *
 * <ul>
 *   <li><b>ResourceLocation</b> (Guava weak interner): backs namespace and path strings, so
 *       strings no longer referenced elsewhere can be collected.</li>
 *   <li><b>NBT StringTag</b> (Guava weak interner): backs leaf StringTag instances. Same weak
 *       semantics as above.</li>
 *   <li><b>BakedQuad vertices</b> (strong {@link ConcurrentHashMap}): backs the vertex arrays of
 *       BakedQuad. {@link #releaseVertexLookup()} drops the table on demand.</li>
 * </ul>
 *
 * <p>The hot paths (internResourceString / internStringTag / internVertexData) read each pool through
 * a volatile field so an auto-disable can drop the pool reference and late readers see it.
 *
 * <p>Per-namespace counts of newly interned ResourceLocation paths are also kept here;
 * {@link #topNamespaces(int)} returns the heaviest contributors.
 */
public final class FuriaDedup {

    private static final Logger LOGGER = LogManager.getLogger(FuriaMemoryMod.MODID);
    /**
     * Each pool is audited on every 100,000th request, counted from the last reset.
     */
    private static final long SAMPLE_SIZE = 100_000L;
    // Cap on the number of tracked namespaces. Bounds worst-case memory when something keeps
    // inventing fresh namespaces. Past the cap we stop adding new entries but keep updating
    // existing ones, so the diagnostic still reflects the namespaces seen up to that point.
    private static final int MAX_TRACKED_NAMESPACES = 512;

    /** Common callback the auto-disable path uses to flip the per-pool active flag. */
    private interface Disabler {
        /**
         * Each pool's implementation clears its active flag, drops its pool reference and records
         * the reason.
         */
        void disable(String reason);
    }

    private FuriaDedup() {}

    // ---- ResourceLocation --------------------------------------------------------------------

    private static volatile Interner<String> resourceStrings = Interners.newWeakInterner();
    private static volatile boolean resourceActive = true;
    private static volatile String resourceDisableReason = null;
    private static final AtomicLong RL_REQUESTS = new AtomicLong();
    private static final AtomicLong RL_HITS = new AtomicLong();

    /**
     * Returns the canonical instance of a ResourceLocation string, or the value itself when the pool is
     * inactive or the value is null or empty.
     */
    public static String internResourceString(String value) {
        // Both the runtime flag and the config must be on. Turning the pool off through the config
        // records no disable reason.
        if (!resourceActive || !FuriaConfig.resourceLocationDedup) {
            return value;
        }
        if (value == null || value.isEmpty()) {
            return value;
        }
        // The pool is copied to a local and null-checked because a disable can null it between the
        // active check and here. The local also keeps one pool for the whole call.
        Interner<String> pool = resourceStrings;
        if (pool == null) {
            return value;
        }
        // Only calls that reach the pool are counted. Null, empty and disabled calls never affect
        // the audit.
        long requests = RL_REQUESTS.incrementAndGet();
        String canonical = pool.intern(value);
        // Identity, not equality: a hit means an equal string was already pooled and the passed
        // instance can be dropped.
        if (canonical != value) {
            RL_HITS.incrementAndGet();
        }
        // Only the thread whose increment lands on a multiple of SAMPLE_SIZE runs the audit. The
        // hit count it reads may already include a few later calls.
        if (requests % SAMPLE_SIZE == 0) {
            evaluate("ResourceLocation", requests, RL_HITS.get(), FuriaDedup::disableResource);
        }
        return canonical;
    }

    // ---- Unique-namespace stats --------------------------------------------------------------

    /**
     * Per-namespace unique-key counter. Populated by {@link #noteNamespace} from the ResourceLocation
     * mixin every time a path was newly interned (i.e. the intern returned the value we passed in,
     * not an existing canonical one).
     */
    private static final Map<String, LongAdder> UNIQUE_PER_NAMESPACE = new ConcurrentHashMap<>();

    /**
     * Records that a newly interned ResourceLocation path was a brand-new unique key in its namespace.
     * Silently drops new namespaces once the map reaches {@link #MAX_TRACKED_NAMESPACES} so the
     * existing top-N diagnostic stays representative under runaway input.
     */
    public static void noteNamespace(String namespace, boolean wasNew) {
        // Only paths the interner kept as new are counted. Null or empty namespaces are skipped.
        if (!wasNew || namespace == null || namespace.isEmpty()) {
            return;
        }
        // Namespaces already in the map keep counting past the cap. The check and the insert are
        // separate steps, so concurrent callers can push the map slightly past the cap.
        if (UNIQUE_PER_NAMESPACE.size() >= MAX_TRACKED_NAMESPACES && !UNIQUE_PER_NAMESPACE.containsKey(namespace)) {
            return;
        }
        UNIQUE_PER_NAMESPACE.computeIfAbsent(namespace, ignored -> new LongAdder()).increment();
    }

    /**
     * Returns the {@code limit} namespaces with the most unique keys observed so far, ordered by
     * that count descending. Snapshot-time copy, so the caller can sort or serialize freely.
     */
    public static List<Map.Entry<String, Long>> topNamespaces(int limit) {
        // A non-positive limit returns an immutable empty list.
        if (limit <= 0) {
            return List.of();
        }
        List<Map.Entry<String, Long>> output = new ArrayList<>(UNIQUE_PER_NAMESPACE.size());
        for (Map.Entry<String, LongAdder> entry : UNIQUE_PER_NAMESPACE.entrySet()) {
            output.add(Map.entry(entry.getKey(), entry.getValue().sum()));
        }
        // The sort is stable, so ties keep the map's iteration order, which is unspecified.
        output.sort(Comparator
                .<Map.Entry<String, Long>>comparingLong(entry -> entry.getValue())
                .reversed());
        // The result is a view of this local copy, independent of the live counters.
        return output.size() > limit ? output.subList(0, limit) : output;
    }

    // ---- NBT StringTag -----------------------------------------------------------------------

    private static volatile Interner<StringTag> stringTags = Interners.newWeakInterner();
    private static volatile boolean stringTagActive = true;
    private static volatile String stringTagDisableReason = null;
    private static final AtomicLong TAG_REQUESTS = new AtomicLong();
    private static final AtomicLong TAG_HITS = new AtomicLong();

    /**
     * Returns the pooled tag equal to this one, or the tag itself when the pool is off or the tag
     * is null.
     */
    public static StringTag internStringTag(StringTag tag) {
        if (!stringTagActive || !FuriaConfig.stringTagDedup || tag == null) {
            return tag;
        }
        Interner<StringTag> pool = stringTags;
        if (pool == null) {
            return tag;
        }
        long requests = TAG_REQUESTS.incrementAndGet();
        StringTag canonical = pool.intern(tag);
        if (canonical != tag) {
            TAG_HITS.incrementAndGet();
        }
        if (requests % SAMPLE_SIZE == 0) {
            evaluate("StringTag", requests, TAG_HITS.get(), FuriaDedup::disableStringTag);
        }
        return canonical;
    }

    // ---- BakedQuad vertex array --------------------------------------------------------------

    private static volatile Map<VertexKey, int[]> vertexCache = new ConcurrentHashMap<>();
    private static volatile boolean vertexActive = true;
    private static volatile String vertexDisableReason = null;
    private static final AtomicLong VERTEX_REQUESTS = new AtomicLong();
    private static final AtomicLong VERTEX_HITS = new AtomicLong();
    // Peak distinct entries observed in the lookup table.
    private static final AtomicLong VERTEX_CACHE_PEAK = new AtomicLong();

    /**
     * Returns an array with equal contents from the table. It returns data itself when the pool is
     * off, data is null or empty, the table is absent, or the table is full on a miss.
     */
    public static int[] internVertexData(int[] data) {
        if (!vertexActive || !FuriaConfig.vertexDedup || data == null || data.length == 0) {
            return data;
        }
        Map<VertexKey, int[]> cache = vertexCache;
        if (cache == null) {
            return data;
        }

        // The capacity check is best-effort and unsynchronized on purpose: a few extra entries past
        // the cap have negligible impact, and a lock per miss would serialize callers. Each miss past
        // the cap returns the caller-owned instance, so overflow just loses dedup savings.
        boolean full = cache.size() >= FuriaConfig.vertexCacheCap;

        long requests = VERTEX_REQUESTS.incrementAndGet();
        // The key computes its hash once, and the same key object serves both get and putIfAbsent.
        VertexKey key = new VertexKey(data);
        // Plain get() first; putIfAbsent only on a miss. A concurrent thread that installed the same
        // content in between is counted as a hit.
        int[] canonical = cache.get(key);
        if (canonical != null) {
            VERTEX_HITS.incrementAndGet();
        } else if (full) {
            canonical = data;
        } else {
            // putIfAbsent settles races: of two threads inserting equal content, one wins and the
            // other adopts the winner's array.
            int[] previous = cache.putIfAbsent(key, data);
            if (previous != null) {
                canonical = previous;
                VERTEX_HITS.incrementAndGet();
            } else {
                canonical = data;
                // Records the largest table size seen after an insert. A release or disable never
                // lowers it.
                VERTEX_CACHE_PEAK.accumulateAndGet(cache.size(), Math::max);
            }
        }
        if (requests % SAMPLE_SIZE == 0) {
            evaluate("BakedQuad vertex", requests, VERTEX_HITS.get(), FuriaDedup::disableVertex);
        }
        return canonical;
    }

    /**
     * Drops the BakedQuad vertex lookup table so previously interned vertex arrays become
     * collectable again. Does not flip any auto-disable flag - the table will repopulate as new
     * quads come in.
     *
     * @return the number of entries that were evicted
     */
    public static int releaseVertexLookup() {
        Map<VertexKey, int[]> cache = vertexCache;
        if (cache == null || cache.isEmpty()) {
            return 0;
        }
        // The count is taken before the swap, so inserts racing with it may not be included.
        int released = cache.size();
        // Allocate a fresh empty CHM: clear() would keep the same internal capacity, which is the very
        // RAM we want to hand back.
        vertexCache = new ConcurrentHashMap<>();
        LOGGER.info("[FuriaMemory] Cache de busca de vertices liberado ({} entradas) manualmente.", released);
        return released;
    }

    // ---- Shared audit ------------------------------------------------------------------------

    private static void evaluate(String moduleName, long requests, long hits, Disabler disabler) {
        // Guards the division below against zero.
        if (requests <= 0) {
            return;
        }
        // Integer percent, truncated: 4,999 hits over 100,000 requests gives 4, which is below a
        // floor of 5.
        long rate = hits * 100 / requests;
        if (rate < FuriaConfig.minHitRatePercent) {
            String reason = "taxa de acerto " + rate + "% apos " + requests + " chamadas";
            disabler.disable(reason);
            // Logged after the disable, once per audit that falls under the floor.
            LOGGER.warn("[FuriaMemory] Modulo {} auto-desligado: {}", moduleName, reason);
        }
    }

    private static void disableResource(String reason) {
        // The active flag is cleared before the pool is nulled. Readers that already passed the
        // flag check rely on their null check of the pool.
        resourceActive = false;
        resourceStrings = null;
        resourceDisableReason = reason;
    }

    private static void disableStringTag(String reason) {
        stringTagActive = false;
        stringTags = null;
        stringTagDisableReason = reason;
    }

    private static void disableVertex(String reason) {
        // Dropping the table releases the deduped vertex arrays instead of keeping the strong lookup
        // table forever.
        vertexActive = false;
        vertexCache = null;
        vertexDisableReason = reason;
    }

    /** Summary returned by {@link #reset()} describing what was actually cleared. */
    public record ResetResult(int reactivatedModules, int releasedVertexEntries) {}

    /**
     * Re-engages every auto-disabled module. Each disabled pool gets a fresh ConcurrentHashMap or weak
     * interner, its disable reason is cleared and its request and hit counters are zeroed so the next
     * {@code SAMPLE_SIZE} calls reflect the new baseline. When the vertex pool is still active, its
     * lookup table is released instead. The per-namespace counters are not touched.
     *
     * @return what was actually changed
     */
    public static ResetResult reset() {
        int reactivated = 0;
        int releasedVertexEntries = 0;

        // Counters are zeroed only for reactivated pools. Pools that stayed active keep their
        // running totals.
        if (!resourceActive) {
            resourceStrings = Interners.newWeakInterner();
            resourceActive = true;
            resourceDisableReason = null;
            RL_REQUESTS.set(0);
            RL_HITS.set(0);
            reactivated++;
        }
        if (!stringTagActive) {
            stringTags = Interners.newWeakInterner();
            stringTagActive = true;
            stringTagDisableReason = null;
            TAG_REQUESTS.set(0);
            TAG_HITS.set(0);
            reactivated++;
        }
        if (!vertexActive) {
            vertexCache = new ConcurrentHashMap<>();
            vertexActive = true;
            vertexDisableReason = null;
            VERTEX_REQUESTS.set(0);
            VERTEX_HITS.set(0);
            reactivated++;
        } else {
            // Pool stays active but the lookup table is dropped; it will repopulate on demand.
            releasedVertexEntries = releaseVertexLookup();
        }

        return new ResetResult(reactivated, releasedVertexEntries);
    }

    public static boolean isResourceActive() {
        return resourceActive && FuriaConfig.resourceLocationDedup;
    }

    public static boolean isStringTagActive() {
        return stringTagActive && FuriaConfig.stringTagDedup;
    }

    public static boolean isVertexActive() {
        return vertexActive && FuriaConfig.vertexDedup;
    }

    public static String resourceDisableReason() {
        return resourceDisableReason;
    }

    public static String stringTagDisableReason() {
        return stringTagDisableReason;
    }

    public static String vertexDisableReason() {
        return vertexDisableReason;
    }

    public static long resourceRequests() {
        return RL_REQUESTS.get();
    }

    public static long resourceHits() {
        return RL_HITS.get();
    }

    public static long stringTagRequests() {
        return TAG_REQUESTS.get();
    }

    public static long stringTagHits() {
        return TAG_HITS.get();
    }

    public static long vertexRequests() {
        return VERTEX_REQUESTS.get();
    }

    public static long vertexHits() {
        return VERTEX_HITS.get();
    }

    public static long vertexCachePeakEntries() {
        return VERTEX_CACHE_PEAK.get();
    }

    /** Currently occupied slots in the BakedQuad lookup table. 0 when the cache is absent. */
    public static int vertexLookupEntries() {
        Map<VertexKey, int[]> cache = vertexCache;
        return cache != null ? cache.size() : 0;
    }

    /**
     * Wraps an {@code int[]} for use as a {@link Map} key with content-based equality. Precomputes
     * the hash once so repeated lookups do not re-scan the array, and the key holds a strong
     * reference to the input array.
     */
    private static final class VertexKey {
        /**
         * The key holds the very array the caller passed, which is also the value stored in the
         * table.
         */
        private final int[] data;
        private final int hash;

        VertexKey(int[] data) {
            this.data = data;
            this.hash = Arrays.hashCode(data);
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof VertexKey other)) {
                return false;
            }
            // Cached hashes are compared first as a cheap rejection before the element-by-element
            // comparison.
            return this.hash == other.hash && Arrays.equals(this.data, other.data);
        }

        @Override
        public int hashCode() {
            return this.hash;
        }
    }
}
