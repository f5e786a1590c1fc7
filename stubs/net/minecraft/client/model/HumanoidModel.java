// Stand-in for Minecraft's HumanoidModel: a head, body, two arms and two legs, posed from a render state (never drawn here).
package net.minecraft.client.model;

import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

public class HumanoidModel<T extends HumanoidRenderState> extends Model<T> {
    private static final float DEGREES_TO_RADIANS = (float) (Math.PI / 180.0);
    /** Radians of swing per unit of walk-animation position. */
    private static final float SWING_RATE = 0.6f;

    public final ModelPart head;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;

    public HumanoidModel(ModelPart root) {
        this.head = root.getChild("head");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    /**
     * The rest pose, in model pixels with Y pointing down: head and body hang from the neck at the
     * origin, the shoulders sit two pixels below it and five to each side, the hips twelve below and two
     * to each side.
     */
    public static ModelPart createMesh() {
        return new ModelPart(List.of(), Map.of(
            "head", part(0f, 0f), "body", part(0f, 0f),
            "right_arm", part(-5f, 2f), "left_arm", part(5f, 2f),
            "right_leg", part(-2f, 12f), "left_leg", part(2f, 12f)));
    }

    private static ModelPart part(float x, float y) {
        ModelPart part = new ModelPart(List.of(), Map.of());
        part.x = x;
        part.y = y;
        return part;
    }

    /**
     * Poses the parts for [state]: the head turns with the view, and while walking the legs swing
     * against each other, each arm against its leg, as far as the walk's speed.
     */
    public void setupAnim(T state) {
        head.yRot = state.yRot * DEGREES_TO_RADIANS;
        head.xRot = state.xRot * DEGREES_TO_RADIANS;
        // Minecraft swings at 0.6662 radians per unit and also poses crouching, riding and attack
        // swings; this stub does not.
        float phase = state.walkAnimationPos * SWING_RATE;
        float amount = state.walkAnimationSpeed;
        rightLeg.xRot = (float) Math.cos(phase) * 1.4f * amount;
        leftLeg.xRot = (float) Math.cos(phase + Math.PI) * 1.4f * amount;
        rightArm.xRot = (float) Math.cos(phase + Math.PI) * amount;
        leftArm.xRot = (float) Math.cos(phase) * amount;
    }
}
