// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent (a literal text component).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

/**
 * Style here is one color plus formats in first-applied order, and equality compares toString, so
 * formats applied in another order make unequal components; the game's Style stores them as flags
 * and also holds click, hover, insertion and font.
 */
public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private ChatFormatting color;
    private final List<ChatFormatting> formats = new ArrayList<>();

    MutableComponent(String text) {
        this.text = text;
    }

    /** append(Component) */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** append(String) */
    public MutableComponent m_130946_(String sibling) {
        return m_7220_(Component.m_237113_(sibling));
    }

    /** withStyle(ChatFormatting) */
    public MutableComponent m_130940_(ChatFormatting format) {
        if (format.m_126664_()) {
            color = format;
        } else if (format == ChatFormatting.RESET) {
            color = null;
            formats.clear();
        } else if (!formats.contains(format)) {
            formats.add(format);
        }
        return this;
    }

    /** withStyle(ChatFormatting...) */
    public MutableComponent m_130944_(ChatFormatting... formats) {
        for (ChatFormatting format : formats) {
            m_130940_(format);
        }
        return this;
    }

    @Override
    public MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(text);
        copy.siblings.addAll(siblings);
        copy.color = color;
        copy.formats.addAll(formats);
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text);
        siblings.forEach(sibling -> out.append(sibling.getString()));
        return out.toString();
    }

    /** As the game prints a component: its text, style and siblings. */
    @Override
    public String toString() {
        List<String> style = new ArrayList<>();
        if (color != null) {
            style.add("color=" + color.name().toLowerCase());
        }
        formats.forEach(format -> style.add(format.name().toLowerCase()));
        return "literal{" + text + "}" + (style.isEmpty() ? "" : "[style={" + String.join(",", style) + "}]")
                + (siblings.isEmpty() ? "" : "[siblings=" + siblings + "]");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent other && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
