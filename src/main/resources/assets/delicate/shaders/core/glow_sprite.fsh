#version 330

#moj_import <minecraft:dynamictransforms.glsl>

in vec2 texCoord;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    // UV runs -1..1 across the sprite; the glow falls off from its centre.
    float glow = 1.0 - clamp(length(texCoord), 0.0, 1.0);
    vec4 color = vertexColor * ColorModulator;
    if (color.a * glow <= 0.0) discard;
    fragColor = vec4(color.rgb, color.a * glow * glow);
}
