// Stand-in for Minecraft's ClientPacketListener (the play connection): records and prints what the client sends.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.network.protocol.Packet;

public class ClientPacketListener {
    /** What was sent, in order: chat lines, commands (without the slash) and packets. */
    public final List<String> sentChat = new ArrayList<>();
    public final List<String> sentCommands = new ArrayList<>();
    private final net.minecraft.network.Connection connection = new net.minecraft.network.Connection();
    public final List<Packet<?>> sentPackets = connection.sentPackets;

    {
        connection.packetListener = this;
    }

    /** A packet from the server, applied to the client's level as the game does when it arrives. */
    public void handlePacket(Packet<?> packet) {
        ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        if (level == null) return;
        if (packet instanceof net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket p) {
            level.setBlock(p.getPos(), p.getBlockState(), 19);
        } else if (packet instanceof net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket p) {
            level.destroyBlockProgress(p.getId(), p.getPos(), p.getProgress());
        } else if (packet instanceof net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket p) {
            p.getEntityIds().forEach(id -> level.removeEntity(id, net.minecraft.world.entity.Entity.RemovalReason.DISCARDED));
        } else if (packet instanceof net.minecraft.network.protocol.game.ClientboundEntityEventPacket p) {
            net.minecraft.world.entity.Entity entity = p.getEntity(level);
            if (entity != null) entity.handleEntityEvent(p.getEventId());
        }
    }

    private final Map<UUID, PlayerInfo> playerInfo = new LinkedHashMap<>();
    private String serverBrand = "vanilla";

    /** A chat line; Fabric API's events may stop or change it first. */
    public void sendChat(String message) {
        if (!ClientSendMessageEvents.ALLOW_CHAT.invoker().allowSendChatMessage(message)) return;
        message = ClientSendMessageEvents.MODIFY_CHAT.invoker().modifySendChatMessage(message);
        // Fabric API's CHAT and CHAT_CANCELED events are not fired in this stub.
        sentChat.add(message);
        System.out.println("[sent chat] " + message);
    }

    /** A command, given without its leading slash; Fabric API's event may stop it first. */
    public void sendCommand(String command) {
        if (!ClientSendMessageEvents.ALLOW_COMMAND.invoker().allowSendCommandMessage(command)) return;
        // Only ALLOW_COMMAND runs in this stub; Fabric API's MODIFY_COMMAND, COMMAND and
        // COMMAND_CANCELED events are not fired.
        sentCommands.add(command);
        System.out.println("[sent command] /" + command);
    }

    /** A packet for the server goes out through the connection. */
    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return playerInfo.get(id);
    }

    /** The listed player with this profile name, or null. */
    public PlayerInfo getPlayerInfo(String name) {
        for (PlayerInfo info : playerInfo.values()) if (info.getProfile().name().equals(name)) return info;
        return null;
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return playerInfo.values();
    }

    /** Puts a player on the server's player list, as a player-info packet from the server would. */
    /** The players shown in the tab list: here, every player known to the connection. */
    public Collection<PlayerInfo> getListedOnlinePlayers() {
        return getOnlinePlayers();
    }

    public void addPlayerInfo(PlayerInfo info) {
        playerInfo.put(info.getProfile().id(), info);
    }

    /**
     * Always "vanilla" here, while Minecraft's listener gives the brand the server sent.
     */
    public String serverBrand() { return serverBrand; }

    /** The network connection under this listener. */
    public net.minecraft.network.Connection getConnection() { return connection; }
}
