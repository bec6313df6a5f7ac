#version 330 core
// A round glowing sprite, hidden behind the scene and tinted by the glass layers.
#include "occlusion.glsl"
in vec2 corner;
in vec3 color;
in float viewDistance;
uniform vec2 Resolution;
out vec4 fragColor;

void main() {
    vec2 uv = gl_FragCoord.xy / Resolution;
    fragColor = vec4(themed(color) * exp(-3.0 * dot(corner, corner)) * visible(uv, viewDistance, sceneDistance(uv)), 0.0);
}
