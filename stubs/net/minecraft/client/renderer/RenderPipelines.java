// Stand-in for Minecraft's RenderPipelines: the built-in pipelines the project copies, and the registry of added ones.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.Identifier;

/**
 * Only pipelines passed to register land in REGISTERED, and none of the built-in ones here are,
 * while Minecraft registers each built-in pipeline as its field is built.
 */
public final class RenderPipelines {
    private static final List<RenderPipeline> REGISTERED = new ArrayList<>();

    public static final RenderPipeline GUI_SNIPPET = RenderPipeline.builder()
        .withLocation(Identifier.withDefaultNamespace("pipeline/gui"))
        .withVertexShader(Identifier.withDefaultNamespace("core/gui"))
        .withFragmentShader(Identifier.withDefaultNamespace("core/gui"))
        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
        .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
        .withPrimitiveTopology(PrimitiveTopology.QUADS)
        .build();
    public static final RenderPipeline GUI_TEXTURED = RenderPipeline.builder()
        .withLocation(Identifier.withDefaultNamespace("pipeline/gui_textured"))
        .withVertexShader(Identifier.withDefaultNamespace("core/position_tex_color"))
        .withFragmentShader(Identifier.withDefaultNamespace("core/position_tex_color"))
        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
        .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL)
        .withPrimitiveTopology(PrimitiveTopology.QUADS)
        .build();
    public static final RenderPipeline POST_PROCESSING_SNIPPET = RenderPipeline.builder()
        .withLocation(Identifier.withDefaultNamespace("pipeline/post"))
        .withVertexShader(Identifier.withDefaultNamespace("core/screenquad"))
        .withFragmentShader(Identifier.withDefaultNamespace("core/blit_screen"))
        .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false))
        .build();
    public static final RenderPipeline LINES_TRANSLUCENT_NO_DEPTH_WRITE = RenderPipeline.builder()
        .withLocation(Identifier.withDefaultNamespace("pipeline/lines_translucent"))
        .withVertexShader(Identifier.withDefaultNamespace("core/rendertype_lines"))
        .withFragmentShader(Identifier.withDefaultNamespace("core/rendertype_lines"))
        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
        .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
        .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR_NORMAL_LINE_WIDTH)
        .withPrimitiveTopology(PrimitiveTopology.LINES)
        .withCull(false)
        .build();
    public static final RenderPipeline DEBUG_QUADS = RenderPipeline.builder()
        .withLocation(Identifier.withDefaultNamespace("pipeline/debug_quads"))
        .withVertexShader(Identifier.withDefaultNamespace("core/position_color"))
        .withFragmentShader(Identifier.withDefaultNamespace("core/position_color"))
        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
        .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
        .withPrimitiveTopology(PrimitiveTopology.QUADS)
        .withCull(false)
        .build();

    /** The world-space matrices and fog uniforms, for pipelines drawing in the level. */
    public static final RenderPipeline MATRICES_FOG_SNIPPET = RenderPipeline.builder()
        .withLocation(Identifier.withDefaultNamespace("pipeline/matrices_fog"))
        .withVertexShader(Identifier.withDefaultNamespace("core/position_color"))
        .withFragmentShader(Identifier.withDefaultNamespace("core/position_color"))
        .build();

    private RenderPipelines() {
    }

    public static RenderPipeline register(RenderPipeline pipeline) {
        REGISTERED.add(pipeline);
        return pipeline;
    }
}
