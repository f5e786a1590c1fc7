// Stand-in for Minecraft's PlayerModel (the player's body parts, taken from a baked root).
package net.minecraft.client.model.player;

import net.minecraft.client.model.geom.ModelPart;

public class PlayerModel {
    public final ModelPart head;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;
    private final ModelPart root;

    public PlayerModel(ModelPart root, boolean slim) {
        this.root = root;
        this.head = root.getChild("head");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    public ModelPart root() { return root; }

    /** Puts every part back to its resting pose; the stand-in's parts hold no pose, so nothing changes. */
    public void resetPose() {
    }
}
