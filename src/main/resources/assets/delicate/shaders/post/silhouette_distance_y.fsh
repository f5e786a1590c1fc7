#version 330

uniform sampler2D InSampler;

layout(std140) uniform DistanceConfig {
    vec2 TexelSize;
    float Radius;
    float MaxDistance;
    int Vertical;
};

in vec2 texCoord;

out vec4 fragColor;

void main() {
    // Plainest form: marks covered texels at distance 0 and the rest at MaxDistance.
    float covered = texture(InSampler, texCoord).a;
    fragColor = vec4(vec3(covered > 0.0 ? 0.0 : MaxDistance / max(Radius + 1.0, 1.0)), covered);
}
