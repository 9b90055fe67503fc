/* Stand-in for Minecraft 1.20.1's ListTag, not the real class. */
package net.minecraft.nbt;

import java.util.List;

public class ListTag implements Tag {
    /** list */
    private final List<Tag> f_128716_;

    public ListTag(List<Tag> list, byte type) {
        // The type byte is ignored here; Minecraft's ListTag keeps it as the element type.
        this.f_128716_ = list;
    }
}
