/*
 * Builds the report that the "report" subcommand sends to a command source, one chat line per
 * send. It prints three module sections from FuriaDedup's counters, then one line per mixin with
 * its MixinAudit flag, then the ModCompat description. Each module is shown either as processed
 * and deduplicated counts with a hit percentage, or, when inactive, as an AUTO-OFF line with its
 * disable reason.
 */
package com.example.examplemod;

import com.example.examplemod.optimization.FuriaDedup;
import com.example.examplemod.optimization.MixinAudit;
import com.example.examplemod.optimization.ModCompat;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class FuriaMemoryReportCommand {
    private FuriaMemoryReportCommand() {
    }

    /**
     * Every counter is read at the moment its line is built, so figures in one report are not
     * captured together and may shift between sections.
     */
    public static void printReport(CommandSourceStack src) {
        send(src, header("Furia Memory - Report"));

        send(src, section("StringTag Module (NBT)"));
        printModule(
                src,
                FuriaDedup.isStringTagActive(),
                FuriaDedup.stringTagRequests(),
                FuriaDedup.stringTagHits(),
                FuriaDedup.stringTagDisableReason()
        );

        send(src, section("ResourceLocation Module"));
        printModule(
                src,
                FuriaDedup.isResourceActive(),
                FuriaDedup.resourceRequests(),
                FuriaDedup.resourceHits(),
                FuriaDedup.resourceDisableReason()
        );

        send(src, section("Model Geometry Module (client-side)"));
        printModule(
                src,
                FuriaDedup.isVertexActive(),
                FuriaDedup.vertexRequests(),
                FuriaDedup.vertexHits(),
                FuriaDedup.vertexDisableReason()
        );

        // Each flag only shows whether that hook has run at least once, so "not observed yet" can
        // simply mean the code path has not been reached.
        send(src, section("Mixin activity (observed at runtime)"));

        printMixin(src, "StringTag", MixinAudit.stringTagExecuted());
        printMixin(src, "ResourceLocation", MixinAudit.resourceLocationExecuted());
        printMixin(src, "CompoundTag", MixinAudit.compoundTagExecuted());
        printMixin(src, "ListTag", MixinAudit.listTagExecuted());
        printMixin(src, "BakedQuad", MixinAudit.bakedQuadExecuted());
        printMixin(src, "DataFixer", MixinAudit.dataFixerExecuted());

        send(src, section("Compatibility"));
        send(
                src,
                Component.m_237113_("  " + ModCompat.describe())
                        .m_130940_(ChatFormatting.DARK_GRAY)
        );
    }

    /**
     * The active flag decides the whole layout: an active module shows its counters, and an
     * inactive module hides them and shows only the reason.
     */
    private static void printModule(
            CommandSourceStack src,
            boolean active,
            long reqs,
            long hits,
            String disableReason
    ) {
        if (active) {
            send(src, kv("Processed", String.valueOf(reqs)));
            // For example, reqs 8 and hits 3 print "Deduplicated: 3 (37.5%)".
            send(src, kv("Deduplicated", hits + " (" + percent(hits, reqs) + ")"));
        } else {
            send(src, autoOff(disableReason));
        }
    }

    private static void send(CommandSourceStack src, Component text) {
        // The false argument is passed unchanged on every line of the report.
        src.m_288197_(() -> text, false);
    }

    private static void printMixin(
            CommandSourceStack src,
            String name,
            boolean observed
    ) {
        // A true flag shows as green "executed" and a false one as yellow "not observed yet".
        String state = observed ? "executed" : "not observed yet";
        ChatFormatting color = observed
                ? ChatFormatting.GREEN
                : ChatFormatting.YELLOW;

        send(
                src,
                Component.m_237113_("  " + name + ": " + state)
                        .m_130940_(color)
        );
    }

    private static MutableComponent header(String title) {
        return Component.m_237113_("=== " + title + " ===")
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD);
    }

    private static MutableComponent section(String name) {
        return Component.m_237113_("[" + name + "]")
                .m_130940_(ChatFormatting.AQUA);
    }

    private static MutableComponent kv(String key, String value) {
        return Component.m_237113_("  " + key + ": ")
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(
                        Component.m_237113_(value)
                                .m_130940_(ChatFormatting.WHITE)
                );
    }

    private static MutableComponent autoOff(String reason) {
        // A null reason falls back to the word "disabled", so an inactive module always gets some
        // text.
        return Component.m_237113_("  [AUTO-OFF] " + (reason != null ? reason : "disabled"))
                .m_130940_(ChatFormatting.YELLOW);
    }

    private static String percent(long part, long whole) {
        // Guards the division: with no requests, and even with a negative whole, the result is
        // "0%" instead of NaN or Infinity.
        if (whole <= 0L) {
            return "0%";
        }

        // Multiplying by the double 100.0 first keeps the math in floating point; part 1 of whole
        // 3 gives 33.333… and prints "33.3%" to one decimal.
        return String.format("%.1f%%", (part * 100.0) / whole);
    }
}
