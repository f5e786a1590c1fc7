// Stand-in for Minecraft's PlayerModel (the player's body parts, taken from a baked root).
package net.minecraft.client.model.player;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerModel extends HumanoidModel<AvatarRenderState> {
    private final ModelPart root;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        this.root = root;
    }

    public ModelPart root() { return root; }

    /** Puts every part back to its resting pose; the stand-in's parts hold no pose, so nothing changes. */
    public void resetPose() {
    }
}
