package com.example.examplemod.mixin.vanilla;

import com.example.examplemod.FuriaConfig;
import com.example.examplemod.optimization.FuriaDedup;
import com.example.examplemod.optimization.MixinAudit;

import net.minecraft.nbt.StringTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes every {@link StringTag} produced via the static {@link StringTag#valueOf(String)} factory
 * through the shared {@link FuriaDedup} interner so identical string tags funnel into the same
 * physical instance.
 *
 * <p>The injected callback runs at {@code RETURN} and rewrites the return value to the canonical
 * reference when the interner hands back a previously seen equivalent.
 */
@Mixin(StringTag.class)
public abstract class StringTagInternMixin {

    /**
     * valueOf is a static factory, so the callback is static too. cancellable is required for
     * setReturnValue to replace the result at RETURN.
     */
    @Inject(
            method = "valueOf(Ljava/lang/String;)Lnet/minecraft/nbt/StringTag;",
            at = @At("RETURN"),
            cancellable = true,
            require = 0)
    private static void furia$internStringTag(String data, CallbackInfoReturnable<StringTag> cir) {
        MixinAudit.markStringTag();
        if (!FuriaConfig.stringTagDedup) {
            return;
        }

        StringTag created = cir.getReturnValue();
        if (created == null) {
            return;
        }

        // Strings over the configured length keep the original tag and skip the interner entirely,
        // so long strings are not hashed just to find they are likely unique anyway.
        if (data != null && data.length() > FuriaConfig.maxInternedStringLength) {
            return;
        }

        // A null data string skips the length limit and the tag still reaches the interner.
        StringTag canonical = FuriaDedup.internStringTag(created);
        if (canonical != created) {
            cir.setReturnValue(canonical);
        }
    }
}
