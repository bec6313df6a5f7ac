#version 330 core
// Storm, rifts and aurora on a ceiling at SkyExtent.x above the strike within radius SkyExtent.y,
// added over the scene (Sky: enabled, storm, rifts, aurora).
#include "geometry.glsl"
#include "occlusion.glsl"
in vec2 texCoord;
uniform vec4 Sky;
uniform vec2 SkyExtent;
out vec4 fragColor;

void main() {
    vec3 dir = viewRay(texCoord);
    float t = (SkyExtent.x - CameraRelative.y) / dir.y;
    fragColor = vec4(0.0);
    if (Sky.x <= 0.0 || abs(dir.y) < 1e-4 || t <= 0.0) return;
    vec3 p = CameraRelative + dir * t;
    vec2 q = p.xz / 40.0;
    float storm = 0.6 * noise(q + Time * 0.05) + 0.4 * noise(q * 2.7 - Time * 0.08);
    float rift = (1.0 - smoothstep(0.0, 0.04, abs(noise(q * 1.3 + 7.0) - 0.5))) * smoothstep(24.0, 32.0, Time);
    float aurora = exp(-pow((p.z * 0.02 - sin(p.x * 0.015 + Time * 0.2)) * 3.0, 2.0)) * (0.6 + 0.4 * sin(p.x * 0.2 + Time));
    vec3 c = themed(vec3(0.55, 0.25, 1.0)) * (0.25 * storm * Sky.y + 1.5 * rift * Sky.z) + themed(vec3(0.3, 1.0, 0.7)) * 0.5 * aurora * Sky.w;
    float presence = (1.0 - smoothstep(SkyExtent.y * 0.6, SkyExtent.y, length(p.xz))) * smoothstep(0.0, 16.0, Time) * fade();
    fragColor = vec4(c * presence * Bloom * visible(texCoord, t, sceneDistance(texCoord)), 1.0);
}
