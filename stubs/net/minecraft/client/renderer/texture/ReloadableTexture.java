// Stand-in for Minecraft's ReloadableTexture: a texture that loads its image again whenever resources reload.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public abstract class ReloadableTexture extends AbstractTexture {
    private final Identifier resourceId;
    private TextureContents contents;

    public ReloadableTexture(Identifier resourceId) {
        super(0, 0);
        this.resourceId = resourceId;
    }

    public Identifier resourceId() { return resourceId; }

    public abstract TextureContents loadContents(ResourceManager manager) throws IOException;

    /** What the last load gave, or null before a load (or when it failed). */
    public TextureContents contents() { return contents; }

    void apply(TextureContents contents) { this.contents = contents; }
}
