// Stand-in for Minecraft's RenderTypes (the game's render types, one per texture; never drawn here).
package net.minecraft.client.renderer.rendertype;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final Map<Identifier, RenderType> ENTITY_TRANSLUCENT = new HashMap<>();
    private static final Map<Identifier, RenderType> ENTITY_TRANSLUCENT_CULL = new HashMap<>();

    private RenderTypes() {
    }

    public static RenderType entityTranslucent(Identifier texture) {
        // The texture only goes into the name here and the setup gets no texture or blending,
        // whereas Minecraft's entity translucent type binds the texture to its own pipeline.
        return ENTITY_TRANSLUCENT.computeIfAbsent(texture, t ->
            RenderType.create("entity_translucent[" + t + "]", RenderSetup.builder(RenderPipelines.MATRICES_FOG_SNIPPET).createRenderSetup()));
    }

    private static final Map<Identifier, RenderType> OUTLINE = new HashMap<>();

    public static RenderType outline(Identifier texture) {
        // The type made here reports isOutline false, because create sets no outline flag, whereas
        // Minecraft's outline type reports true.
        return OUTLINE.computeIfAbsent(texture, t ->
            RenderType.create("outline[" + t + "]", RenderSetup.builder(RenderPipelines.MATRICES_FOG_SNIPPET).createRenderSetup()));
    }

    public static RenderType entityTranslucentCull(Identifier texture) {
        return ENTITY_TRANSLUCENT_CULL.computeIfAbsent(texture, t ->
            RenderType.create("entity_translucent_cull[" + t + "]", RenderSetup.builder(RenderPipelines.MATRICES_FOG_SNIPPET).createRenderSetup()));
    }
}
