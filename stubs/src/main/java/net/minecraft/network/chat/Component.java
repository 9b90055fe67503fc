/* Stand-in for Minecraft 1.20.1's chat Component, not the real interface: plain text only. */
package net.minecraft.network.chat;

public interface Component {
    /** literal(text) */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    String getString();
}
