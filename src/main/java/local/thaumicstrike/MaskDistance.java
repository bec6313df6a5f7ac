package local.thaumicstrike;

/** Signed Euclidean distance field of a square mask (Felzenszwalb-Huttenlocher, exact, linear time). */
public final class MaskDistance {
    private MaskDistance() {
    }

    /** Inside (value >= 0.5) is negative; distances are in units of the mask's width, capped at 2. */
    public static float[] build(float[] mask, int size) {
        double[] outside = squared(mask, size, true), inside = squared(mask, size, false);
        float[] out = new float[size * size];
        for (int i = 0; i < out.length; i++) {
            // Pixel centres: the edge lies half a pixel from the nearest pixel of the other side.
            double d = mask[i] >= 0.5F ? 0.5 - Math.sqrt(inside[i]) : Math.sqrt(outside[i]) - 0.5;
            out[i] = (float) (Math.max(-2.0 * size, Math.min(2.0 * size, d)) / size);
        }
        return out;
    }

    /** Squared distance from each pixel to the nearest pixel that is inside (toInside) or outside. */
    private static double[] squared(float[] mask, int size, boolean toInside) {
        double[] grid = new double[size * size];
        double far = 8.0 * size * size; // beyond any real squared distance, small enough to stay exact
        for (int i = 0; i < grid.length; i++) grid[i] = (mask[i] >= 0.5F) == toInside ? 0 : far;
        double[] f = new double[size], d = new double[size], z = new double[size + 1];
        int[] v = new int[size];
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) f[y] = grid[y * size + x];
            envelope(f, d, v, z, size);
            for (int y = 0; y < size; y++) grid[y * size + x] = d[y];
        }
        for (int y = 0; y < size; y++) {
            System.arraycopy(grid, y * size, f, 0, size);
            envelope(f, d, v, z, size);
            System.arraycopy(d, 0, grid, y * size, size);
        }
        return grid;
    }

    /** d[q] = min over p of (q - p)^2 + f[p], by the lower envelope of parabolas. */
    private static void envelope(double[] f, double[] d, int[] v, double[] z, int n) {
        int k = 0;
        v[0] = 0; z[0] = Double.NEGATIVE_INFINITY; z[1] = Double.POSITIVE_INFINITY;
        for (int q = 1; q < n; q++) {
            double s;
            while ((s = (f[q] + (double) q * q - f[v[k]] - (double) v[k] * v[k]) / (2.0 * q - 2.0 * v[k])) <= z[k]) k--;
            v[++k] = q; z[k] = s; z[k + 1] = Double.POSITIVE_INFINITY;
        }
        k = 0;
        for (int q = 0; q < n; q++) {
            while (z[k + 1] < q) k++;
            d[q] = (double) (q - v[k]) * (q - v[k]) + f[v[k]];
        }
    }
}
