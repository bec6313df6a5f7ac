#version 330 core
// The ritual along the view ray: main and satellite beams, the cloud, the circles' light rings and the
// blast shell, hidden behind the scene and tinted by the glass layers. FIXED_DETAIL_PASS 1: sharp
// detail pass; 0: soft low-resolution glow.
#include "geometry.glsl"
#include "occlusion.glsl"
in vec2 texCoord;
uniform sampler2D ReliefMeta;
uniform vec4 EffectViewBounds[39];
uniform int EffectBoundsEnabled, Steps;
uniform float Blast, Mist;
out vec4 fragColor;
vec3 o = vec3(0.0), dir = vec3(0.0, 1.0, 0.0);
float scene = 1024.0;

bool inView(int slot) {
    vec4 b = EffectViewBounds[slot];
    return EffectBoundsEnabled == 0 || all(greaterThanEqual(texCoord, b.xy)) && all(lessThanEqual(texCoord, b.zw));
}
// A vertical beam of radius r around axis (x, z) from y0 up to y1.
vec3 beam(vec2 axis, float y0, float y1, float r, vec3 tint) {
    vec2 w = o.xz - axis, d = dir.xz;
    float t = max(0.0, -dot(w, d) / max(dot(d, d), 1e-6)), y = o.y + dir.y * t, across = length(w + d * t);
    float off = max(0.0, max(y0 - y, y - y1)), dist = sqrt(across * across + off * off) / r;
    float entry = max(0.0, t - sqrt(max(r * r - across * across, 0.0)) / max(length(d), 1e-3));
#if FIXED_DETAIL_PASS
    float k = exp(-dist * dist * 3.0) * (1.0 + 0.3 * sin(y * 0.4 - Time * 9.0));
#else
    float k = 0.35 * Bloom / (1.0 + dist * dist * 4.0);
#endif
    return tint * k * visible(texCoord, entry, scene);
}

void main() {
    fragColor = vec4(0.0);
    if (Configured == 0) return;
    o = CameraRelative;
    dir = viewRay(texCoord);
    scene = sceneDistance(texCoord);
    vec3 energy = themed(EnergyTint), c = vec3(0.0);
    float end = 1.0 - smoothstep(71.0, 73.0, Time), top = BeamSettings.x;
    if (MainTravel > 0.0 && (inView(1) || inView(2)))
        c += beam(BeamCenters[16], mix(top, GroundHeights[16], MainTravel), top, MainRadius * SustainSettings.w,
                energy * (2.0 + SustainSettings.x + SustainSettings.y) * end);
    float satellite = smoothstep(18.0, 24.0, Time) * end;
    for (int i = 0; i < SatelliteCount && i < 16 && satellite > 0.0; i++) if (inView(20 + i)) {
        float y1 = SatelliteData[i].y;
        c += beam(BeamCenters[i], mix(y1, GroundHeights[i], satellite), y1, BeamSettings.y * (0.5 + 0.5 * Charge), energy * satellite);
    }
    for (int i = 0; i < ArrayCount && i < ARRAY_CAPACITY; i++) {
        float reveal = arrayReveal(i), t = (arrayPlane(i) + 0.15 - o.y) / dir.y;
        if (OnlyArray >= 0 && i != OnlyArray || reveal <= 0.0 || abs(dir.y) < 1e-4 || t <= 0.0) continue;
        vec4 cr = ArrayCenterRadius[i];
        vec3 d = abs(length(o.xz + dir.xz * t - cr.xz) - vec3(1.0, 0.83, 0.62) * cr.w * reveal) / max(ArrayTube[i].xyz * 0.5, vec3(0.05));
#if FIXED_DETAIL_PASS
        float k = dot(exp(-d * d), vec3(1.0));
#else
        float k = 0.3 * Bloom * dot(1.0 / (1.0 + d * d * 0.2), vec3(0.33));
#endif
        c += themed(ArrayTint[i].rgb) * ArrayStyle[i].w * reveal * k * visible(texCoord, t, scene);
    }
    if (CloudEnvelope > 0.0 && inView(0)) {
        vec3 center = CloudSettings.xyz, squash = vec3(1.0, 2.5, 1.0), oc = (o - center) * squash, dd = dir * squash;
        float radius = (1.0 + (CloudSettings.w - 1.0) * Charge) * SustainSettings.z * 3.0;
        float a = dot(dd, dd), b = dot(oc, dd), disc = b * b - a * (dot(oc, oc) - radius * radius);
        float t0 = max((-b - sqrt(max(disc, 0.0))) / a, 0.0), t1 = min((-b + sqrt(max(disc, 0.0))) / a, scene);
        if (disc > 0.0 && t1 > t0) {
            float density = 0.0;
            for (int i = 0; i < Steps; i++) {
                vec3 p = o + dir * mix(t0, t1, (float(i) + 0.5) / float(Steps)) - center;
                density += noise(p.xz * 0.15 + p.y * 0.1 + vec2(Time * 0.3, 0.0)) * max(0.0, 1.0 - length(p * squash) / radius);
            }
#if FIXED_DETAIL_PASS
            density *= 0.3;
#endif
            c += energy * CloudEnvelope * density * (t1 - t0) / (float(Steps) * radius) * visible(texCoord, t0, scene);
        }
    }
#if FIXED_DETAIL_PASS
    if (Time > Blast) {
        float radius = (Time - Blast) * 90.0;
        vec3 center = vec3(BeamCenters[16].x, GroundHeights[16], BeamCenters[16].y);
        float tc = max(dot(center - o, dir), 0.0), dc = length(o + dir * tc - center);
        float k = exp(-abs(dc - radius) / (2.0 + radius * 0.05)) * (1.0 - smoothstep(Blast, Blast + 3.0, Time));
        c += mix(energy, vec3(1.0), 0.5) * 3.0 * k * visible(texCoord, max(tc - sqrt(max(radius * radius - dc * dc, 0.0)), 0.0), scene);
    }
#else
    c += energy * Mist * 0.15 * texture(ReliefMeta, texCoord).w;
#endif
    c *= Geometry * (1.0 + PulseGain * MusicPulse);
    fragColor = vec4(c, min(1.0, max(c.r, max(c.g, c.b))));
}
