// Stand-in for RenderPearl's CompareOp (depth test comparison).
package com.mojang.renderpearl.api.pipeline;

public enum CompareOp {
    ALWAYS_PASS,
    LESS_THAN_OR_EQUAL,
    GREATER_THAN_OR_EQUAL,
    NEVER_PASS
}
