#version 330

uniform sampler2D InSampler;
uniform sampler2D InnerSampler;
uniform sampler2D GlintSampler;

layout(std140) uniform SilhouetteStyle {
    vec4 PrimaryColor;
    vec4 SecondaryColor;
    vec2 ScreenSize;
    float Time;
    float FieldMaxDistance;
    float Thickness;
    float Softness;
    float Falloff;
    float Opacity;
    float PatternAlpha;
    int Pattern;
    int ColorMode;
    float AnimationSpeed;
    float InnerWidth;
    float InnerOpacity;
    float ExtraThickness;
    float ExtraSoftness;
};

in vec2 texCoord;

out vec4 fragColor;

void main() {
    // Plainest form: the primary colour wherever the field marks coverage.
    float covered = texture(InSampler, texCoord).a;
    if (covered <= 0.0) discard;
    fragColor = vec4(PrimaryColor.rgb, Opacity);
}
