// Stand-in for Minecraft's CollisionContext (what a collision shape is asked for).
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    /** The context of no entity in particular. */
    static CollisionContext empty() { return Empty.INSTANCE; }

    final class Empty implements CollisionContext {
        static final Empty INSTANCE = new Empty();

        private Empty() {}
    }
}
