// Stand-in for Fabric API's ClientSendMessageEvents (chat and commands the client is about to send).
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

/**
 * Fabric API's class also has MODIFY_COMMAND and the send and canceled events, which this stub
 * lacks.
 */
public final class ClientSendMessageEvents {
    @FunctionalInterface
    public interface AllowChat {
        boolean allowSendChatMessage(String message);
    }

    @FunctionalInterface
    public interface AllowCommand {
        boolean allowSendCommandMessage(String command);
    }

    @FunctionalInterface
    public interface ModifyChat {
        String modifySendChatMessage(String message);
    }

    public static final Event<AllowChat> ALLOW_CHAT = new Event<>(listeners -> message -> {
        for (AllowChat l : listeners) if (!l.allowSendChatMessage(message)) return false;
        return true;
    });

    public static final Event<AllowCommand> ALLOW_COMMAND = new Event<>(listeners -> command -> {
        for (AllowCommand l : listeners) if (!l.allowSendCommandMessage(command)) return false;
        return true;
    });

    public static final Event<ModifyChat> MODIFY_CHAT = new Event<>(listeners -> message -> {
        for (ModifyChat l : listeners) message = l.modifySendChatMessage(message);
        return message;
    });
}
