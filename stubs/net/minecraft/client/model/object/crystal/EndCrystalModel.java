// Stand-in for Minecraft's EndCrystalModel (an end crystal's parts, taken from a baked root).
package net.minecraft.client.model.object.crystal;

import net.minecraft.client.model.geom.ModelPart;

/**
 * Unlike the game's model, this stub has no setupAnim to pose parts.
 */
public class EndCrystalModel {
    public final ModelPart base;
    public final ModelPart outerGlass;
    public final ModelPart innerGlass;
    public final ModelPart cube;
    private final ModelPart root;

    public EndCrystalModel(ModelPart root) {
        this.root = root;
        this.base = root.getChild("base");
        this.outerGlass = root.getChild("outer_glass");
        this.innerGlass = root.getChild("inner_glass");
        this.cube = root.getChild("cube");
    }

    public ModelPart root() { return root; }
}
