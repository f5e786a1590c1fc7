// Stand-in for Minecraft's KeyboardInput: the movement keys the player holds, read from the controls each tick.
package net.minecraft.client.player;

import net.minecraft.client.Options;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

public class KeyboardInput extends ClientInput {
    private final Options options;

    public KeyboardInput(Options options) {
        this.options = options;
    }

    /** The held controls become this tick's keys; opposite keys cancel out and a diagonal is no faster. */
    @Override
    public void tick() {
        keyPresses = new Input(options.keyUp.isDown(), options.keyDown.isDown(), options.keyLeft.isDown(), options.keyRight.isDown(),
            options.keyJump.isDown(), options.keyShift.isDown(), options.keySprint.isDown());
        float forward = impulse(keyPresses.forward(), keyPresses.backward());
        float strafe = impulse(keyPresses.left(), keyPresses.right());
        moveVector = new Vec2(strafe, forward).normalized();
    }

    private static float impulse(boolean positive, boolean negative) {
        return positive == negative ? 0f : positive ? 1f : -1f;
    }
}
