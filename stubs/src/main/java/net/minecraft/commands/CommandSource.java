// Stand-in for Minecraft's net.minecraft.commands.CommandSource: who gets a command's messages.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    /** sendSystemMessage */
    void m_213846_(Component message);
}
