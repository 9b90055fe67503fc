/*
 * Registers the mod's command tree and runs its subcommands against MemoryManager. The root
 * literal is the mod id, with three branches: "clean" (optionally followed by "gc") triggers a
 * cache reset through MemoryManager and reports what was released or how long the cooldown still
 * runs; "snapshot" records heap and vertex counters and prints them with the change since the
 * previous snapshot; "report" delegates to FuriaMemoryReportCommand. Snapshot and clean state live
 * in MemoryManager, so every source running these commands shares one baseline and one cooldown.
 */
package com.example.examplemod;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = FuriaMemoryMod.MODID)
public final class MemoryCommands {
    private MemoryCommands() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // Only the "clean" node carries a requires predicate; "clean gc" sits below it and is
        // reachable only through it, while "snapshot" and "report" have no predicate. Plain
        // "clean" passes false to executeClean and "clean gc" passes true.
        dispatcher.register(
                Commands.m_82127_(FuriaMemoryMod.MODID)
                        .then(
                                Commands.m_82127_("clean")
                                        .requires(src -> src.m_6761_(2))
                                        .executes(ctx -> executeClean(ctx.getSource(), false))
                                        .then(
                                                Commands.m_82127_("gc")
                                                        .executes(ctx -> executeClean(ctx.getSource(), true))
                                        )
                        )
                        .then(
                                Commands.m_82127_("snapshot")
                                        .executes(ctx -> {
                                            CommandSourceStack source = ctx.getSource();
                                            // Each call replaces the shared baseline, so two runs
                                            // in a row from different sources compare against each
                                            // other.
                                            MemoryManager.SnapshotResult result = MemoryManager.takeSnapshot();
                                            MemoryManager.Snapshot current = result.current();

                                            // Heap figures are truncated whole megabytes from
                                            // MemoryManager, so changes under 1 MB may not show.
                                            source.m_288197_(
                                                    () -> Component.m_237113_(
                                                            "[FuriaMemory] Heap: "
                                                                    + current.usedHeapMB()
                                                                    + " MB usados / "
                                                                    + current.committedHeapMB()
                                                                    + " MB comprometidos."
                                                    ),
                                                    false
                                            );

                                            // Shows hits over requests, then the live cache entry
                                            // count and its recorded peak.
                                            source.m_288197_(
                                                    () -> Component.m_237113_(
                                                            "[FuriaMemory] Vertices: "
                                                                    + current.vertexHits()
                                                                    + "/"
                                                                    + current.vertexRequests()
                                                                    + " deduplicados; cache atual "
                                                                    + current.vertexLookupEntries()
                                                                    + ", pico "
                                                                    + current.vertexCachePeakEntries()
                                                                    + "."
                                                    ),
                                                    false
                                            );

                                            MemoryManager.Snapshot previous = result.previous();
                                            // previous is null only on the first snapshot since
                                            // the class was loaded, so that run prints just the
                                            // saved-baseline message.
                                            if (previous == null) {
                                                source.m_288197_(
                                                        () -> Component.m_237113_(
                                                                "[FuriaMemory] Snapshot-base salva. Rode novamente apos F3+T ou trocar de mundo."
                                                        ),
                                                        false
                                                );
                                            } else {
                                                // Deltas use the previous snapshot; for example,
                                                // used heap going from 812 to 790 MB and vertex hits
                                                // from 1000 to 1450 prints "heap -22 MB; vertices
                                                // +450 hits".
                                                source.m_288197_(
                                                        () -> Component.m_237113_(
                                                                "[FuriaMemory] Delta desde o ultimo snapshot: heap "
                                                                        + signed(
                                                                        current.usedHeapMB()
                                                                                - previous.usedHeapMB()
                                                                )
                                                                        + " MB; vertices "
                                                                        + signed(
                                                                        current.vertexHits()
                                                                                - previous.vertexHits()
                                                                )
                                                                        + " hits."
                                                        ),
                                                        false
                                                );
                                            }

                                            // Returns 1 on every path, since nothing in this
                                            // branch can fail.
                                            return 1;
                                        })
                        )
                        .then(
                                Commands.m_82127_("report")
                                        .executes(ctx -> {
                                            FuriaMemoryReportCommand.printReport(ctx.getSource());
                                            // Returns 1 because the report is printed
                                            // unconditionally.
                                            return 1;
                                        })
                        )
        );
    }

    /**
     * Picks the clean variant from the requestGc flag and turns the CleanResult into one line for
     * the source; the return value is 1 when a clean ran and 0 when the cooldown blocked it.
     */
    private static int executeClean(CommandSourceStack source, boolean requestGc) {
        MemoryManager.CleanResult result = requestGc
                ? MemoryManager.forceCleanAndCollect()
                : MemoryManager.forceClean();

        // A blocked clean carries no released counts, so only the remaining seconds are reported,
        // through a different call from the success path.
        if (result.skippedByCooldown()) {
            source.m_81352_(
                    Component.m_237113_(
                            "[FuriaMemory] Aguarde mais "
                                    + result.cooldownRemainingSeconds()
                                    + " s antes de limpar novamente."
                    )
            );
            return 0;
        }

        String message =
                "[FuriaMemory] Cache de vertices: "
                        + result.releasedVertexEntries()
                        + " entradas descartadas. Modulos reativados: "
                        + result.reactivatedModules()
                        + ".";

        // freedMB is only mentioned when a collection was requested, because without one the
        // used-heap difference mostly reflects unrelated allocation.
        if (requestGc) {
            message += " GC manual solicitou " + result.freedMB() + " MB.";
        }

        // The lambda below needs an effectively final variable, and message is reassigned above,
        // so it is copied first.
        String response = message;
        source.m_288197_(() -> Component.m_237113_(response), false);
        return 1;
    }

    /**
     * Only positive values gain a sign: 5 gives "+5", 0 gives "0", and -3 keeps its own minus as
     * "-3".
     */
    private static String signed(long value) {
        return value > 0L ? "+" + value : String.valueOf(value);
    }
}
