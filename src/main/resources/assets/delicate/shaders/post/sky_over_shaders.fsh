#version 330

uniform sampler2D SkySampler;
uniform sampler2D DepthSampler;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    // The sky shows only where nothing was drawn: depth still at the far plane, 0 with reversed depth.
    if (texture(DepthSampler, texCoord).r > 0.0) discard;
    fragColor = texture(SkySampler, texCoord);
}
