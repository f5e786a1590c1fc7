// Stand-in for Minecraft's ModelPart (a model piece: pivot, boxes and named children; never drawn here).
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;
import net.minecraft.util.RandomSource;

public final class ModelPart {
    public float x;
    public float y;
    public float z;
    /** Turns about the X, Y and Z axes, in radians. */
    public float xRot;
    public float yRot;
    public float zRot;
    /** Whether the part is drawn. */
    public boolean visible = true;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new java.util.NoSuchElementException("Can't find part " + name);
        return child;
    }

    public Cube getRandomCube(RandomSource random) {
        return cubes.get(random.nextInt(cubes.size()));
    }

    /** One box of a part, in the part's pixel units. */
    public static final class Cube {
        public final float minX;
        public final float minY;
        public final float minZ;
        public final float maxX;
        public final float maxY;
        public final float maxZ;

        public Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }
    }
}
