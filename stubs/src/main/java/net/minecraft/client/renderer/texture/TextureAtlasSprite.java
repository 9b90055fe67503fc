/* Stand-in for Minecraft 1.20.1's TextureAtlasSprite, not the real class: no texture is drawn here. */
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
}
