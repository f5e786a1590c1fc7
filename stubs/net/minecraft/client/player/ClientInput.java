// Stand-in for Minecraft's ClientInput (the movement keys the local player holds this tick).
package net.minecraft.client.player;

public class ClientInput {
    /** The keys held this tick. */
    public net.minecraft.world.entity.player.Input keyPresses = net.minecraft.world.entity.player.Input.EMPTY;
}
