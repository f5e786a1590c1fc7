// Stand-in for Minecraft's ClientInput (the movement keys the local player holds this tick).
package net.minecraft.client.player;

public class ClientInput {
    /** The keys held this tick. */
    public net.minecraft.world.entity.player.Input keyPresses = net.minecraft.world.entity.player.Input.EMPTY;
    /** The sideways and forward movement the held keys give. */
    protected net.minecraft.world.phys.Vec2 moveVector = new net.minecraft.world.phys.Vec2(0f, 0f);

    /** Reads this tick's keys; input that no keyboard drives keeps what it holds. */
    public void tick() {
    }

    /** Whether the movement pushes forward. */
    public boolean hasForwardImpulse() { return moveVector.y > 1.0E-5f; }
}
