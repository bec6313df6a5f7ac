#version 330 core
// The rune circles carved into the ground under each array, and the beams' contact rings.
// surfaceData (ReliefMeta): x = camera distance of the relief (1024 none), y = shade of the ground
// under it (1 none), z = horizontal distance from the main beam, w = relief strength.
#define ARRAY_CAPACITY 9
#include "geometry.glsl"
#include "occlusion.glsl"
#include "relief_common.glsl"
in vec2 texCoord;
uniform int ViewBoundsEnabled;
uniform vec4 ArrayViewBounds[ARRAY_CAPACITY];
out vec4 fragColor;
out vec4 surfaceData;

void main() {
    float scene = sceneDistance(texCoord);
    fragColor = vec4(0.0);
    surfaceData = vec4(1024.0, 1.0, 1024.0, 0.0);
    if (Configured == 0 || scene >= 1024.0) return;
    vec3 s = CameraRelative + viewRay(texCoord) * scene;
    vec3 light = vec3(0.0);
    float strength = 0.0, pulse = 1.0 + 2.0 * launchPulse(Time) + PulseGain * MusicPulse;
    for (int i = 0; i < ArrayCount && i < ARRAY_CAPACITY; i++) {
        vec4 b = ArrayViewBounds[i], c = ArrayCenterRadius[i];
        if (OnlyArray >= 0 && i != OnlyArray || ViewBoundsEnabled == 1 && (any(lessThan(texCoord, b.xy)) || any(greaterThan(texCoord, b.zw)))) continue;
        vec2 p = (s.xz - c.xz) / c.w;
        float reveal = arrayReveal(i), tube = max(0.4, max(ArrayTube[i].x, max(ArrayTube[i].y, ArrayTube[i].z)) * 0.6);
        float k = exp(-abs(s.y - arrayPlane(i)) / tube) * reveal * (1.0 - smoothstep(reveal * 1.1 - 0.1, reveal * 1.1, length(p)));
        if (k <= 0.001) continue;
        vec3 m = runes(p, vec3(ArrayStyle[i].x, ArrayMotion[i].x * SpinClock, -convergenceClock(Time)),
                int(ArrayStyle[i].z + 0.5), int(ArrayMotion[i].z), Time);
        k *= (m.x * halo(Time) + 0.7 * m.y + m.z + 0.12 * (1.0 - smoothstep(0.9, 1.0, length(p)))) * ArrayStyle[i].w * pulse;
        light += themed(ArrayTint[i].rgb) * k;
        strength = max(strength, k);
    }
    for (int i = 0; i < 17; i++) {
        float r = i == 16 ? MainContact : SatelliteContact;
        if (i < 16 && i >= SatelliteCount || r <= 0.0 || GroundFound[i] <= 0.0) continue;
        float d = length(s.xz - BeamCenters[i]) / r;
        float k = (exp(-abs(d - 1.0) * 12.0) + 0.5 * (1.0 - smoothstep(0.0, 1.0, d))) * exp(-abs(s.y - GroundHeights[i]));
        light += themed(EnergyTint) * k;
        strength = max(strength, k);
    }
    strength = min(strength * Geometry, 1.0);
    fragColor = vec4(light * Geometry * visible(texCoord, scene * 0.998, scene), strength);
    surfaceData = vec4(strength > 0.001 ? scene : 1024.0, 1.0 - 0.5 * strength, length(s.xz - BeamCenters[16]), strength);
}
