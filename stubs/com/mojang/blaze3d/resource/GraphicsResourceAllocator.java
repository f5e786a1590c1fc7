// Stand-in for Blaze3D's GraphicsResourceAllocator (hands the frame its render targets; nothing is allocated here).
package com.mojang.blaze3d.resource;

public interface GraphicsResourceAllocator {
    /** Makes each resource anew and keeps none. */
    GraphicsResourceAllocator UNPOOLED = new GraphicsResourceAllocator() {
    };
}
