/* Stand-in for Minecraft 1.20.1's NBT Tag, not the real interface. */
package net.minecraft.nbt;

public interface Tag {
}
