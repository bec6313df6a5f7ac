#version 330 core
// The scar of a strike: Pass 0 chars the ground (alpha blended into the scene), passes 1 (detail) and
// 2 (soft) add the embers of its rune circle, hidden behind the scene and the glass layers.
#include "occlusion.glsl"
#include "relief_common.glsl"
in vec3 local;
in vec3 relative;
uniform sampler2D ReliefMeta;
uniform vec2 Size, Rotation;
uniform vec3 Tint;
uniform float Radius, Glow, Seed, Age, Bloom;
uniform int Pass, ActiveRelief, Pattern, Detail;
out vec4 fragColor;

void main() {
    vec2 p = local.xz / Radius, uv = gl_FragCoord.xy / Size;
    float r = length(p);
    if (r > 1.15) discard;
    vec3 m = runes(p, vec3(Rotation.x, Rotation.y, Rotation.x), Detail, Pattern, 0.0);
    float grain = 0.8 + 0.2 * sin(local.x * 1.7 + Seed * 40.0) * sin(local.z * 1.3 - Seed * 25.0);
    if (Pass == 0) {
        fragColor = vec4(vec3(0.03, 0.02, 0.04) + Tint * 0.08 * m.z, (1.0 - smoothstep(0.7, 1.15, r)) * 0.75 * grain);
        return;
    }
    float glow = dot(m, vec3(0.6, 0.4, 1.0)) * Glow * grain * (0.75 + 0.25 * sin(Age * 2.3 + Seed * 40.0 + r * 9.0)) * smoothstep(0.0, 2.0, Age);
    if (ActiveRelief == 1) glow *= 1.0 - texture(ReliefMeta, uv).w;
    float d = length(relative);
    fragColor = vec4(themed(Tint) * glow * (Pass == 1 ? 1.0 : 0.4 * Bloom) * visible(uv, d * 0.99 - 0.1, sceneDistance(uv)), 0.0);
}
