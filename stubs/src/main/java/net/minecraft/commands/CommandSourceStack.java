/* Stand-in for Minecraft 1.20.1's CommandSourceStack, not the real class: a permission level and where its lines go. */
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    private final int permissionLevel;
    private final Consumer<String> output;

    public CommandSourceStack(int permissionLevel, Consumer<String> output) {
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    /** hasPermission(level) */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** sendSuccess(message, broadcastToAdmins) */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        output.accept(message.get().getString());
    }

    /** sendFailure(message) */
    public void m_81352_(Component message) {
        output.accept(message.getString());
    }
}
