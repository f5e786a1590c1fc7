#version 330

#moj_import <minecraft:dynamictransforms.glsl>

in vec2 texCoord;
in vec4 vertexColor;
in vec3 shape;

out vec4 fragColor;

void main() {
    // texCoord runs from 0 at the inner side of a corner quad to +-1 at its outer edge; plain
    // fills pass zero uv and are fully covered.
    float d = length(texCoord);
    float aa = max(fwidth(d), 1e-4);
    float coverage = 1.0 - smoothstep(1.0 - aa, 1.0, d);
    if (shape.x > 0.0) coverage *= smoothstep(shape.x - aa, shape.x, d);
    vec4 color = vertexColor * ColorModulator;
    if (color.a * coverage <= 0.0) discard;
    fragColor = vec4(color.rgb, color.a * coverage);
}
