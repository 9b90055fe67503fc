package com.example.examplemod.mixin.vanilla;

import com.example.examplemod.FuriaConfig;
import com.example.examplemod.optimization.FuriaDedup;
import com.example.examplemod.optimization.MixinAudit;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Deduplicates the vertex array of a baked quad against the global vertex intern table. Two
 * injections cover the two baked quad constructors:
 *
 * <p>Vanilla targets the {@code BakedQuad(int[], int, Direction, TextureAtlasSprite, boolean)}
 * constructor. Forge targets the wide {@code BakedQuad(int[], int, Direction, TextureAtlasSprite,
 * boolean, boolean)} constructor. Both are configured {@code require = 0} so a missing target is
 * silent rather than an injection failure.
 *
 * <p>Dedup is per-quad. After the original constructor body assigned the array, the field is replaced
 * with the canonical instance when one is present in the shared table, or ours is inserted as canonical
 * on a miss.
 *
 * <p>The injected callback runs at {@code RETURN}. When {@link FuriaDedup#internVertexData} hands back
 * the captured array itself, the field is left untouched.
 */
@Mixin(BakedQuad.class)
public abstract class BakedQuadDedupMixin {

    /**
     * {@code @Mutable} drops the {@code ACC_FINAL} modifier so the writes below are legal.
     */
    @Mutable @Shadow @Final protected int[] f_111292_;

    /**
     * Vanilla five-argument constructor. The callback only forwards to the shared dedup step.
     */
    @Inject(
            method = "<init>([IILnet/minecraft/core/Direction;Lnet/minecraft/client/renderer/texture/TextureAtlasSprite;Z)V",
            at = @At("RETURN"),
            // require = 0 keeps the mixin from aborting where this descriptor does not exist.
            require = 0)
    private void furia$dedupVanilla(int[] vertices, int tintIndex, Direction direction,
                                    TextureAtlasSprite sprite, boolean shade, CallbackInfo callback) {
        furia$apply();
    }

    /**
     * Forge six-argument constructor. Where both descriptors exist, each constructor that runs
     * triggers the dedup step once.
     */
    @Inject(
            method = "<init>([IILnet/minecraft/core/Direction;Lnet/minecraft/client/renderer/texture/TextureAtlasSprite;ZZ)V",
            at = @At("RETURN"),
            // Forge variant with a trailing hasAmbientOcclusion boolean; require = 0 tolerates the
            // missing target.
            require = 0)
    private void furia$dedupForge(int[] vertices, int tintIndex, Direction direction,
                                  TextureAtlasSprite sprite, boolean shade, boolean hasAmbientOcclusion,
                                  CallbackInfo callback) {
        furia$apply();
    }

    /**
     * Shared body for both constructors. The audit flag is set before the config check, so it
     * records that the injection fired even while dedup is off.
     */
    private void furia$apply() {
        MixinAudit.markBakedQuad();
        if (!FuriaConfig.vertexDedup) {
            return;
        }

        // The field is read rather than the vertices parameter, so the array the constructor
        // actually stored is what gets interned.
        int[] current = this.f_111292_;
        if (current == null) {
            return;
        }

        // On a miss this array itself becomes the canonical entry. It must not be written to
        // afterwards, because every quad that later shares it would see the change.
        int[] canonical = FuriaDedup.internVertexData(current);
        // Only swap when a different instance of the same length came back; the reference check skips
        // the assignment when the captured array is already canonical.
        if (canonical != current && canonical.length == current.length) {
            // This write is legal only because @Mutable removed ACC_FINAL from the field.
            this.f_111292_ = canonical;
        }
    }
}
