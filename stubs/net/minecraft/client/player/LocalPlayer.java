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
        // The open screen is left as it is, unlike Minecraft, which also closes it here.
        connection.send(new net.minecraft.network.protocol.game.ServerboundContainerClosePacket(containerMenu.containerId));
        containerMenu = inventoryMenu;
    }

    /** Asks the server to respawn this player: the request goes out on the connection. */
    public void respawn() {
        connection.send(new net.minecraft.network.protocol.game.ServerboundClientCommandPacket(net.minecraft.network.protocol.game.ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
    }

    /** How far the held jump key has charged the ridden mount's leap, 0 to 1 (the host sets it). */
    public float jumpRidingScale;

    public float getJumpRidingScale() { return jumpRidingScale; }

    private final net.minecraft.client.ClientRecipeBook recipeBook = new net.minecraft.client.ClientRecipeBook();

    /** The recipes the server told this player about. */
    public net.minecraft.client.ClientRecipeBook getRecipeBook() { return recipeBook; }

    /** The movement keys held this tick. */
    public ClientInput input = new ClientInput();

    /**
     * The player's movement step each tick: reads the movement input, then acts on it. Sneak follows
     * the sneak key, sprint starts with the sprint key while moving forward and stops without forward
     * movement, and the jump key jumps from the ground.
     */
    public void aiStep() {
        input.tick();
        net.minecraft.world.entity.player.Input keys = input.keyPresses;
        crouching = keys.shift() && !getAbilities().flying;
        if (keys.sprint() && input.hasForwardImpulse()) setSprinting(true);
        else if (!input.hasForwardImpulse()) setSprinting(false);
        if (keys.jump() && onGround()) jumpFromGround();
        updateSwingTime();
        super.aiStep();
    }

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
    /** Ticks into the current swing, and its length from the swing's animation. */
    public int swingTime;
    private int swingDuration = net.minecraft.world.item.component.SwingAnimation.DEFAULT.duration();
    private boolean swinging;
    private float attackAnim;
    private float oAttackAnim;

    /** Starts an arm swing of [animation]'s length; [sendPacket] is false for a swing only this client shows. */
    public boolean swing(net.minecraft.world.InteractionHand hand, net.minecraft.world.item.component.SwingAnimation animation, boolean sendPacket) {
        // sendPacket is ignored and every call restarts the swing, unlike Minecraft, which sends a
        // swing packet when it is true.
        swingingArm = hand;
        swingDuration = animation.duration();
        swingTime = 0;
        swinging = true;
        return true;
    }

    /** How many ticks the current swing takes. */
    public int getCurrentSwingDuration() { return swingDuration; }

    /** One tick of the swing: it runs for its length, then the arm rests. */
    public void updateSwingTime() {
        oAttackAnim = attackAnim;
        int duration = getCurrentSwingDuration();
        if (swinging && ++swingTime >= duration) {
            swingTime = 0;
            swinging = false;
        }
        attackAnim = swinging ? (float) swingTime / duration : 0.0f;
    }

    /** How far through its swing the arm is, 0 to 1, between last tick and this one. */
    public float getAttackAnim(float partialTick) {
        float delta = attackAnim - oAttackAnim;
        if (delta < 0.0f) delta++;
        return oAttackAnim + delta * partialTick;
    }
}
