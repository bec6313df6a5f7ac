#version 330 core
// The built-in rune circle into the 4096 x 4096 cache: a 2 x 2 atlas, tile = detail level 0..3;
// r = outer rings, g = inner figure, b = runes.
in vec2 texCoord;
out vec4 fragColor;

float line(float d, float w) { return 1.0 - smoothstep(w * 0.5, w * 0.5 + fwidth(d) + 1e-4, abs(d)); }
float polygon(vec2 p, float n, float r, float turn) {
    float s = 6.28318531 / n;
    return length(p) * cos(mod(atan(p.y, p.x) + turn, s) - s * 0.5) - r * cos(s * 0.5);
}

void main() {
    vec2 cell = floor(texCoord * 2.0), p = fract(texCoord * 2.0) * 2.0 - 1.0;
    float detail = cell.x + cell.y * 2.0, r = length(p), n = 3.0 + detail;
    float outer = line(r - 0.97, 0.018) + line(r - 0.85, 0.008) + step(0.5, detail) * line(r - 0.6, 0.006);
    float inner = line(polygon(p, n, 0.82, 0.0), 0.008) + line(polygon(p, n, 0.82, 3.14159265 / n), 0.008)
            + line(r - 0.3, 0.01) + step(2.5, detail) * line(polygon(p, n * 2.0, 0.55, 0.0), 0.005);
    float count = 24.0 + 12.0 * detail, u = (atan(p.y, p.x) / 6.28318531 + 0.5) * count, v = (r - 0.87) / 0.08;
    float h = fract(sin(floor(u) * 12.9898 + detail * 78.233) * 43758.5453);
    vec2 g = vec2(fract(u), v) - 0.5;
    float glyph = line(g.x, 0.12) * step(abs(g.y), 0.4);
    if (h > 0.5) glyph = max(glyph, line(g.y - 0.2 * sign(h - 0.75), 0.1) * step(abs(g.x), 0.35));
    if (fract(h * 7.0) > 0.5) glyph = max(glyph, line(g.x - g.y * 0.6, 0.1) * step(abs(g.y), 0.4));
    if (fract(h * 13.0) > 0.6) glyph = max(glyph, line(length(g) - 0.25, 0.08));
    fragColor = vec4(min(outer, 1.0), min(inner, 1.0), glyph * step(abs(v - 0.5), 0.5), 1.0);
}
