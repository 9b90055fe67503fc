package com.example.examplemod.mixin.vanilla;

import com.example.examplemod.FuriaConfig;
import com.example.examplemod.optimization.FuriaDedup;
import com.example.examplemod.optimization.MixinAudit;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Interns the namespace and path strings stored in each {@link ResourceLocation} through the shared
 * {@link FuriaDedup} interner, assigning the canonical references back to the shadowed fields.
 *
 * <p>Injection at {@code RETURN} of the {@code (String, String)} constructor runs after the fields are
 * populated. The {@code require = 0} clause keeps the mixin from failing the boot if the constructor
 * is missing.
 */
@Mixin(ResourceLocation.class)
public abstract class ResourceLocationInternMixin {

    /**
     * {@code @Mutable} drops the {@code ACC_FINAL} modifier at class transformation time so the
     * assignment in the injected callback is legal.
     */
    @Mutable @Shadow @Final private String f_135804_;

    /**
     * Also made mutable so the interned path can be stored back.
     */
    @Mutable @Shadow @Final private String f_135805_;

    @Inject(
            method = "<init>(Ljava/lang/String;Ljava/lang/String;)V",
            at = @At("RETURN"),
            require = 0)
    private void furia$internFields(String pNamespace, String pPath, CallbackInfo callback) {
        // Marked before the config check, so the audit records the call even with dedup off.
        MixinAudit.markResourceLocation();
        if (!FuriaConfig.resourceLocationDedup) {
            return;
        }

        // Defensive null guards before handing the fields to the interner.
        if (f_135804_ != null) {
            // The namespace is interned first, so the key passed to noteNamespace below is the
            // canonical string.
            f_135804_ = FuriaDedup.internResourceString(f_135804_);
        }

        if (f_135805_ != null) {
            String canonicalPath = FuriaDedup.internResourceString(f_135805_);
            // The comparison must run before the field is overwritten, since afterwards both sides
            // would be the same reference. Identity with the input means the interner kept this
            // path as a new canonical entry.
            FuriaDedup.noteNamespace(f_135804_, canonicalPath == f_135805_);
            f_135805_ = canonicalPath;
        }
    }
}
