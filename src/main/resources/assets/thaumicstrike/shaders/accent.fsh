#version 330 core
// A streak bright along its middle, tapering at both ends, hidden behind the scene and tinted by glass.
#include "occlusion.glsl"
in vec2 corner;
in vec3 color;
in float viewDistance;
uniform vec2 Resolution;
out vec4 fragColor;

void main() {
    vec2 uv = gl_FragCoord.xy / Resolution;
    float fall = exp(-3.0 * corner.y * corner.y) * (1.0 - corner.x * corner.x);
    fragColor = vec4(themed(color) * fall * visible(uv, viewDistance, sceneDistance(uv)), 0.0);
}
