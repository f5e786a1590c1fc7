// Stand-in for Minecraft's LocalPlayer: the player this client controls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;

    public LocalPlayer(ClientLevel level, GameProfile gameProfile, ClientPacketListener connection) {
        super(level, gameProfile);
        this.connection = connection;
    }

    /** A message shown to this player only: it goes to the chat HUD, which prints it as plain text. */
    public void sendSystemMessage(Component message) {
        Minecraft.getInstance().gui.hud.chat.addClientSystemMessage(message);
    }

    /** A message over the hotbar: printed as plain text. */
    public void sendOverlayMessage(Component message) {
        System.out.println(message.getString());
    }

    /** Closes the open container: the close goes to the server and the player's own menu is open again. */
    public void closeContainer() {
        connection.send(new net.minecraft.network.protocol.game.ServerboundContainerClosePacket(containerMenu.containerId));
        containerMenu = inventoryMenu;
    }

    /** Asks the server to respawn this player: the request goes out on the connection. */
    public void respawn() {
        connection.send(new net.minecraft.network.protocol.game.ServerboundClientCommandPacket(net.minecraft.network.protocol.game.ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
    }

    /** The movement keys held this tick. */
    public ClientInput input = new ClientInput();

    private boolean wasSprinting;
    private float yRotLast;
    private float xRotLast;
    private int positionReminder;
    private net.minecraft.world.entity.player.Input lastSentInput = net.minecraft.world.entity.player.Input.EMPTY;

    /** The movement keys last reported to the server. */
    public net.minecraft.world.entity.player.Input getLastSentInput() { return lastSentInput; }

    public void setLastSentInput(net.minecraft.world.entity.player.Input input) { this.lastSentInput = input; }

    /** The hand's lagging view rotation (pitch, yaw) this tick and last tick, for hand sway. */
    public float xBob, xBobO, yBob, yBobO;

    /** The hand last swung, or null before any swing. */
    public net.minecraft.world.InteractionHand swingingArm;
    public int swingTime;

    /** Starts an arm swing of [animation]'s length; [sendPacket] is false for a swing only this client shows. */
    public boolean swing(net.minecraft.world.InteractionHand hand, net.minecraft.world.item.component.SwingAnimation animation, boolean sendPacket) {
        swingingArm = hand;
        swingTime = animation.duration();
        return true;
    }
}
