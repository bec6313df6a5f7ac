/*
 * Computes, for each of 39 effect slots, the screen rectangle covered by a world-space box around
 * that effect. prepare rebuilds every rectangle from the preset, the animation clock and the
 * per-beam rays and mirror values passed in, and upload sends the whole array as 39 vec4 uniforms,
 * so prepare must run before upload for the rectangles to match the view. The preset's arrays and
 * beam section are cached and reloaded only when a different preset object arrives.
 */
package local.thaumicstrike.client;

import com.google.gson.JsonObject;

import java.util.List;

import local.thaumicstrike.RitualGeometry;
import local.thaumicstrike.RitualMath;
import local.thaumicstrike.SiphonMotion;
import local.thaumicstrike.api.RitualPreset;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL33C;

/** 计算 39 个特效包围盒在屏幕上的投影矩形。 */
public final class EffectBounds {
    /**
     * Four floats per slot in the order minX, minY, maxX, maxY, in 0..1 screen space; a min
     * greater than its max marks an empty rectangle.
     */
    private static final float[] rectangles = new float[39 * 4];
    private static final Vector4f point = new Vector4f();
    private static RitualPreset snapshot;
    private static List<JsonObject> arrays;
    private static JsonObject beam;
    private EffectBounds() {}
    public static void prepare(RitualPreset preset, double actualTime, float[] rays, float[] mirror, Matrix4f viewProj, Vector3f camera) {
        if (snapshot != preset) { snapshot = preset; arrays = preset.arrays(); beam = preset.section("beam"); }
        double now = preset.animationTime(actualTime); double finalRadius=RitualPreset.n(beam,"radius"), cx=RitualPreset.v(beam,"cloudPosition",0), cy=RitualPreset.v(beam,"cloudPosition",1), cz=RitualPreset.v(beam,"cloudPosition",2), mainTop=RitualPreset.n(beam,"top");
        // 先将所有矩形置为空。
        for(int i=0;i<39;i++){rectangles[i*4+1]=1.0f;rectangles[i*4] = 1.0f;rectangles[i*4+3]=0.0f;rectangles[i*4+2]=0.0f;}
        double cloudRadius=(1.0+(RitualPreset.n(beam,"cloudRadius")-1.0)*RitualMath.charge(now))*RitualMath.chargedCloudScale(now)*4.2;
        box(0,cx,cy,cz,cloudRadius,cloudRadius,cloudRadius,viewProj,camera);
        double coreHorizontal = Math.max(finalRadius,RitualPreset.n(beam,"cloudRadius"))*1.51;
        double beamBottom=Math.min(rays[16],Math.min(cy,mainTop)); double beamTop=Math.max(mainTop,cy);
        box(1,cx,(beamBottom+beamTop)*.5,cz,coreHorizontal,Math.abs(beamTop-beamBottom)*.5+.1,coreHorizontal,viewProj,camera);
        double supportRadius = finalRadius*1.41667+.10;
        box(2,cx,(beamBottom+beamTop)*.5,cz,supportRadius,Math.abs(beamTop-beamBottom)*.5+.1,supportRadius,viewProj,camera);
        // Only arrays flagged as beams get a slot, in list order starting at 20; beamCount also
        // indexes rays and the x/z pairs in mirror, so those inputs must follow the same order.
        int beamCount=0; for(JsonObject array:arrays) if(array.get("beam").getAsBoolean()){double[] c=RitualGeometry.center(preset,array,actualTime); double bottom=Math.min(rays[beamCount],c[1]),top=Math.max(rays[beamCount],c[1]); double horizontal=RitualPreset.n(beam,"satelliteRadius")*1.51+SiphonMotion.bound(RitualPreset.n(beam,"satelliteRadius")); box(20+beamCount,mirror[beamCount*2],(bottom+top)*.5,mirror[beamCount*2+1],horizontal,(top-bottom)*.5+.1,horizontal,viewProj,camera); beamCount++; }
        // contactGrowth is 1 plus 1.4 times the ramp, so a ramp value of 0.5 gives 1.7 and widens
        // every contact sphere by that factor.
        double contactGrowth = 1.0 + 1.4 * RitualMath.smooth(71.5, RitualMath.DURATION_SECONDS, now);
        // Index 16 is the main beam's contact, written to slot 19 and always computed; satellite
        // contacts fill slots 3 onward only for beams that exist, and the remaining slots stay
        // empty.
        for(int i=0;i<17;i++) if(i==16 || i<beamCount){double r=(i==16?RitualMath.contactRadius(now,true)*finalRadius/RitualMath.MAIN_RADIUS*RitualPreset.n(beam,"contactScale")/1.5:RitualMath.contactRadius(now,false)*RitualPreset.n(beam,"satelliteRadius")/1.5)*2.51*contactGrowth; box(3+i,mirror[i*2],rays[i],mirror[i*2+1],r,r,r,viewProj,camera); }
        // The impact sphere starts at 0.1 and grows by 90 units per second after BLAST, so half a
        // second later its radius is 45.1.
        double impactGrowth=Math.max(0.0,now-RitualMath.BLAST), impactRadius=.10+impactGrowth*90.0; box(36,cx,rays[16],cz,impactRadius,impactRadius,impactRadius,viewProj,camera);
        box(37,cx,rays[16]+.22,cz,200.0,.1,200.0,viewProj,camera);
        box(38,0.0,50.0,0.0,62.0,52.0,62.0,viewProj,camera);
    }
    /**
     * Projects the eight corners of the camera-relative box through viewProj and keeps their
     * padded min and max; if any corner has w at or below 0.001, the box reaches behind the camera
     * and the slot becomes the full screen.
     */
    private static void box(int slot,double x,double y,double z,double rx,double ry,double rz,Matrix4f viewProj,Vector3f camera){float x0=1,y0=1,x1=0,y1=0;for(int i=0;i<8;i++){viewProj.transform(point.set(
        (float)(x-camera.x+((i&1)==0?-rx:rx)),
        (float)(y-camera.y+((i&2)==0?-ry:ry)),
        (float)(z-camera.z+((i&4)==0?-rz:rz)),1));if(point.w<=0.001){y0=0;x0=0;y1=1;x1=1;break;}
        // Perspective divide, then NDC to 0..1: an x of 0.2 gives u = 0.6, widened to
        // 0.597..0.603.
        float u=point.x/point.w*.5f+.5f,v=point.y/point.w*.5f+.5f;x0=Math.min(x0,u-.003f);y0=Math.min(y0,v-.003f);x1=Math.max(x1,u+.003f);y1=Math.max(y1,v+.003f);}
        rectangles[slot*4]=x0;rectangles[slot*4+1]=y0;rectangles[slot*4+2]=x1;rectangles[slot*4+3]=y1;}
    public static void upload(int program){GL33C.glUniform4fv(EffectRenderer.location(program,"EffectViewBounds"),rectangles);
        // 调试开关：-Dthaumicstrike.boundsReference=true 禁用矩形裁剪。
        GL33C.glUniform1i(EffectRenderer.location(program,"EffectBoundsEnabled"), Boolean.getBoolean("thaumicstrike.boundsReference")?0:1);
    }
}
