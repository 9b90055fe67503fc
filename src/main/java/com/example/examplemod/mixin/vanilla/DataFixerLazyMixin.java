package com.example.examplemod.mixin.vanilla;

import com.example.examplemod.FuriaConfig;
import com.example.examplemod.optimization.MixinAudit;
import com.example.examplemod.optimization.ModCompat;
import com.mojang.datafixers.DSL;
import com.mojang.datafixers.DataFixer;
import com.mojang.datafixers.DataFixerBuilder;

import java.util.Set;
import java.util.concurrent.Executor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the optimized {@link DataFixer} build with the unoptimized one unless ModernFix is present.
 *
 * <p>{@link DataFixerBuilder#buildOptimized(Set, Executor)} is intercepted at its head and, when
 * {@link FuriaConfig#lazyDataFixer} is enabled, the result of {@link DataFixerBuilder#buildUnoptimized()}
 * is returned instead. This is the LazyDFU technique applied through a Mixin rather than a class
 * substitution, so the API surface stays vanilla.
 *
 * <p>When ModernFix is loaded the builder is left untouched.
 */
@Mixin(value = DataFixerBuilder.class, remap = false)
public abstract class DataFixerLazyMixin {

    /**
     * Shadow of the builder's own method, so the replacement is built from the state already added
     * to this builder.
     */
    @Shadow
    public abstract DataFixer buildUnoptimized();

    /**
     * Cancellable HEAD injection: setting a return value skips the whole optimized build,
     * including any work it would hand to the executor.
     */
    @Inject(
            method = "buildOptimized(Ljava/util/Set;Ljava/util/concurrent/Executor;)Lcom/mojang/datafixers/DataFixer;",
            at = @At("HEAD"),
            cancellable = true,
            // require = 0 keeps the mixin tolerant if the target is missing.
            require = 0)
    private void furia$skipOptimization(Set<DSL.TypeReference> requiredTypes, Executor executor,
                                        CallbackInfoReturnable<DataFixer> cir) {
        MixinAudit.markDataFixer();
        if (!FuriaConfig.lazyDataFixer) {
            return;
        }
        // Do not interfere when ModernFix is present.
        if (ModCompat.hasModernFix()) {
            return;
        }
        // The required types and executor are ignored. The unoptimized DataFixer from this same
        // builder is returned in their place.
        cir.setReturnValue(this.buildUnoptimized());
    }
}
