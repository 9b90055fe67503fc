package com.example.examplemod.mixin.vanilla;

import com.example.examplemod.FuriaConfig;
import com.example.examplemod.optimization.MixinAudit;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Compacts the map backing a {@link CompoundTag} built from an existing map.
 *
 * <p>When the incoming map holds fewer than 12 entries, its contents are copied into a fresh
 * {@link HashMap} pre-sized for the actual entry count, and that copy becomes the tag's backing map.
 *
 * <p>Larger maps are left alone: rebuilding them costs CPU for little RAM gain.
 */
@Mixin(CompoundTag.class)
public abstract class CompoundTagCompactMixin {

    @Mutable
    @Shadow @Final private Map<String, Tag> f_128329_;

    @Inject(
            method = "<init>(Ljava/util/Map;)V",
            at = @At("RETURN"),
            require = 0)
    private void furia$compactMap(Map<String, Tag> incoming, CallbackInfo ci) {
        // Marked before the config check, so the audit shows the constructor was reached even when
        // compaction is off.
        MixinAudit.markCompoundTag();
        if (!FuriaConfig.compoundTagCompact) {
            return;
        }

        if (incoming == null) {
            return;
        }

        int size = incoming.size();
        if (size == 0) {
            return; // empty map has no items; compaction changes nothing
        }
        if (size >= 12) {
            return; // bigger maps are left as they are
        }

        // Sized so the entries fit under HashMap's default 0.75 load factor without a resize.
        int capacity = (int) (size / 0.75f) + 1;
        // Example: 11 entries gives (int) (11 / 0.75f) + 1 = 15. HashMap rounds that up to a
        // 16-slot table with threshold 12, so all 11 entries fit without a resize.
        Map<String, Tag> compact = new HashMap<>(capacity);
        compact.putAll(incoming);
        // From here the tag no longer holds the incoming map, so later changes to either map are
        // not seen by the other.
        this.f_128329_ = compact;
    }
}
