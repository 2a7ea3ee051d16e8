// Stand-in for Minecraft's net.minecraft.network.chat.Component: chat text with a style and siblings.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

public interface Component extends Message {
    /** literal */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    /** empty */
    static MutableComponent m_237119_() {
        return new MutableComponent("");
    }

    /** copy */
    MutableComponent m_6881_();

    /** The text of this component and its siblings, without style. */
    @Override
    String getString();
}
