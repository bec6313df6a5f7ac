/*
 * Pure helpers for the scar: surface tests on encoded heights, a seeded per-cell hash, scorch
 * selection, square-spiral ordering and the undo permission test.
 */
package local.thaumicstrike;

/** Side-effect-free scar generation and settled-surface decisions. */
public final class AftermathMath {
    /**
     * Heights are encoded in 1/256 block units; Integer.MIN_VALUE marks a cell
     * without a surface.
     */
    public static boolean touchesSurface(int encodedHeight, int blockY, boolean solid) {
        if (encodedHeight == Integer.MIN_VALUE) return false;
        // Example: 16640 encodes y = 65.0. Block 64 matches as the block just under the surface. A
        // solid block also matches at 65 or 66, since 66 < 66.001.
        double y = encodedHeight / 256.0;
        return blockY == (int)Math.ceil(y-0.0001) - 1
                || (solid && blockY >= y-0.001 && blockY < y+1.001);
    }

    public static double hash(long seed,int x,int z) {
        long v=seed^x*-7046029254386353131L^z*-4658895280553007687L;
        v=(v^(v>>>30))*-4658895280553007687L; v=(v^(v>>>27))*-7723592293110705685L;
        // The top 53 bits of the mixed value, scaled by 2^-53, give a value in [0,1).
        return ((v^(v>>>31))>>>11)*(1.0/(1L<<53));
    }
    public static boolean scorch(long seed,int x,int z,double radius,double density){
        // Cells past the radius never scorch. Inside it, the hash is compared with density scaled
        // by a falloff from RitualMath.smooth over r between 0.5 and 1.
        double r=Math.hypot(x,z)/radius; return r<=1&&hash(seed,x,z)<density*(1-.45*RitualMath.smooth(.5,1,r));
    }
    /**
     * Ring k holds indices (2k-1)^2 to (2k+1)^2 - 1. Example: index 1 gives k 1 and d 7, so the
     * offset is (1,0). Index 8 gives d 0, so the offset is (1,-1).
     */
    public static int[] spiral(int index){if(index==0)return new int[]{0,0};int k=(int)Math.ceil((Math.sqrt(index+1)-1)/2);int side=2*k,max=(2*k+1)*(2*k+1)-1,d=max-index;
        return d<side?new int[]{k-d,-k}:d<2*side?new int[]{-k,-k+d-side}:d<3*side?new int[]{-k+d-2*side,k}:new int[]{k,k-d+3*side};}

    public static boolean canUndo(boolean currentMatches,boolean newerOwner,boolean allowed){return currentMatches&&!newerOwner&&allowed;}

    private AftermathMath(){}
}
