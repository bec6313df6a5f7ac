#version 330 core
// Aftermath embers over the scene (blended ONE, ONE_MINUS_SRC_COLOR: a screen blend).
in vec2 texCoord;
uniform sampler2D DetailColor, SoftColor, SceneDepth;
out vec4 fragColor;

void main() {
    vec3 c = texture(DetailColor, texCoord).rgb + texture(SoftColor, texCoord).rgb;
    fragColor = vec4(1.0 - exp(-max(c, 0.0)), 1.0);
}
