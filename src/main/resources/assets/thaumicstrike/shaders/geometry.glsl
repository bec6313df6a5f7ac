// The ritual's geometry (GeometryUniforms, StrikeClient), strike-local coordinates.
#ifndef ARRAY_CAPACITY
#define ARRAY_CAPACITY 24
#endif
uniform int Configured, ArrayCount, SatelliteCount, OnlyArray;
uniform vec4 ArrayCenterRadius[ARRAY_CAPACITY], ArrayStyle[ARRAY_CAPACITY], ArrayTube[ARRAY_CAPACITY],
        ArrayTint[ARRAY_CAPACITY], ArrayMotion[ARRAY_CAPACITY];
uniform vec4 SatelliteData[16], SustainSettings, BeamSettings, CloudSettings;
uniform float GroundHeights[17], GroundFound[17];
uniform vec2 BeamCenters[17];
uniform vec3 CameraRelative, EnergyTint;
uniform float Time, Charge, MainTravel, MainRadius, MainContact, SatelliteContact, CloudEnvelope,
        SpinClock, MusicPulse, PulseGain, Geometry, Bloom;

float hash(vec2 p) { return fract(sin(dot(p, vec2(127.1, 311.7))) * 43758.5453); }
float noise(vec2 p) {
    vec2 i = floor(p), f = fract(p);
    f = f * f * (3.0 - 2.0 * f);
    return mix(mix(hash(i), hash(i + vec2(1, 0)), f.x), mix(hash(i + vec2(0, 1)), hash(i + 1.0), f.x), f.y);
}
float fade() { return 1.0 - smoothstep(71.0, 75.0, Time); }
// Height of array i: it sinks 12 blocks into place while it appears.
float arrayPlane(int i) {
    float start = ArrayStyle[i].y, span = max(ArrayMotion[i].y, 1e-3);
    return ArrayCenterRadius[i].y + 12.0 * (1.0 - smoothstep(start + span * 0.33, start + span, Time));
}
float arrayReveal(int i) {
    return smoothstep(ArrayStyle[i].y, ArrayStyle[i].y + max(ArrayMotion[i].y, 1e-3), Time) * fade();
}
