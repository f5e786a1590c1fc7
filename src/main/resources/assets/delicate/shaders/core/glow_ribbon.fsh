#version 330

#moj_import <minecraft:dynamictransforms.glsl>

in vec2 texCoord;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    // V runs across the ribbon; it is brightest along the middle.
    float glow = 1.0 - clamp(abs(texCoord.y * 2.0 - 1.0), 0.0, 1.0);
    vec4 color = vertexColor * ColorModulator;
    if (color.a * glow <= 0.0) discard;
    fragColor = vec4(color.rgb, color.a * glow);
}
