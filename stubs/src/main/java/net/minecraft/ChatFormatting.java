/* Stand-in for Minecraft 1.20.1's ChatFormatting, not the real class: the formats Furia Memory names. */
package net.minecraft;

public enum ChatFormatting {
    GOLD, BOLD, AQUA, GRAY, WHITE, YELLOW, GREEN, DARK_GRAY
}
