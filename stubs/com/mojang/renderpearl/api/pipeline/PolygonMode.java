// Stand-in for RenderPearl's PolygonMode.
package com.mojang.renderpearl.api.pipeline;

public enum PolygonMode {
    FILL,
    WIREFRAME
}
