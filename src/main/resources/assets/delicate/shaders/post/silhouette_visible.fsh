#version 330

uniform sampler2D MaskSampler;
uniform sampler2D TerrainDepthSampler;
uniform sampler2D SceneDepthSampler;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    // Keeps the mask where the scene is not in front of the terrain (reversed depth: larger is nearer).
    if (texture(SceneDepthSampler, texCoord).r < texture(TerrainDepthSampler, texCoord).r) discard;
    fragColor = texture(MaskSampler, texCoord);
}
