/* Stand-in for Minecraft 1.20.1's MutableComponent, not the real class: styles are accepted and not drawn. */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text) {
        this.text = text;
    }

    /** withStyle(format) */
    public MutableComponent m_130940_(ChatFormatting format) {
        // The formats are dropped here and in the method below; Minecraft applies them to the
        // component's style.
        return this;
    }

    /** withStyle(formats...) */
    public MutableComponent m_130944_(ChatFormatting... formats) {
        return this;
    }

    /** append(sibling) */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text);
        siblings.forEach(sibling -> out.append(sibling.getString()));
        return out.toString();
    }
}
