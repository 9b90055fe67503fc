/* Stand-in for Minecraft 1.20.1's CompoundTag, not the real class. */
package net.minecraft.nbt;

import java.util.Map;

public class CompoundTag implements Tag {
    /** tags */
    private final Map<String, Tag> f_128329_;

    public CompoundTag(Map<String, Tag> tags) {
        this.f_128329_ = tags;
    }
}
