package com.example.examplemod.mixin.vanilla;

import com.example.examplemod.FuriaConfig;
import com.example.examplemod.optimization.MixinAudit;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Post-pass trim on the {@link ListTag} backing list once the {@code <init>(List, byte)} constructor
 * finishes.
 *
 * <p>An {@link ArrayList} grows its capacity ahead of its size for amortized appends. NBT lists are
 * usually small and read far more often than they are appended, so the slack is dead weight.
 *
 * <p>This mixin runs at {@code RETURN} of the constructor, inspects the backing list, and - when it is
 * a non-empty {@link ArrayList} - calls {@link ArrayList#trimToSize()} to reclaim it. Other list
 * flavors are left untouched.
 */
@Mixin(ListTag.class)
public abstract class ListTagTrimMixin {

    @Shadow @Final private List<Tag> f_128716_;

    @Inject(
            method = "<init>(Ljava/util/List;B)V",
            at = @At("RETURN"),
            // require = 0 keeps the mixin tolerant if the constructor is missing.
            require = 0)
    private void furia$trimList(List<Tag> incoming, byte type, CallbackInfo callback) {
        // Marked before the config check, so the audit records the constructor even when trimming
        // is off.
        MixinAudit.markListTag();
        if (!FuriaConfig.listTagTrim) {
            return;
        }
        // Nothing to trim on a missing or empty list.
        List<Tag> backing = this.f_128716_;
        if (backing == null || backing.isEmpty()) {
            return;
        }
        // Only ArrayList has a public trim path.
        if (backing instanceof ArrayList<?> arrayList) {
            // Example: an ArrayList with capacity 10 holding 3 tags drops to a 3-slot array. A
            // later add grows it again, so the saving lasts only while the list keeps that size.
            arrayList.trimToSize();
        }
    }
}
