// Stand-in for Minecraft's RenderType: a named render setup.
package net.minecraft.client.renderer.rendertype;

public final class RenderType {
    private final String name;
    private final RenderSetup setup;

    private RenderType(String name, RenderSetup setup) {
        this.name = name;
        this.setup = setup;
    }

    public static RenderType create(String name, RenderSetup setup) {
        return new RenderType(name, setup);
    }

    public RenderSetup setup() {
        return setup;
    }

    /** Whether this is an outline type; types made by create are not. */
    public boolean isOutline() {
        return false;
    }

    /** The type's outline form; types made by create have none. */
    public java.util.Optional<RenderType> outline() {
        return java.util.Optional.empty();
    }

    @Override
    public String toString() {
        return name;
    }
}
