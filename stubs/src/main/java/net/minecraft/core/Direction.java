/* Stand-in for Minecraft 1.20.1's Direction, not the real enum: the six faces, in the game's order. */
package net.minecraft.core;

public enum Direction {
    DOWN, UP, NORTH, SOUTH, WEST, EAST
}
