// Stand-in for Minecraft's HashedStack (the client's hashed view of a stack, sent with clicks).
package net.minecraft.network;

public interface HashedStack {
    HashedStack EMPTY = new HashedStack() {
        @Override
        public String toString() { return "HashedStack.EMPTY"; }
    };
}
