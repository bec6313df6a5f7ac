/*
 * Packs each array's position, style, tube size, tint and timing, plus beam, cloud and siphon
 * settings, into uniform arrays for the effect shader. upload recomputes these only when the
 * preset object or the time changes, but sends them on every call. uploadView reads what upload
 * filled in to compute each array's screen rectangle, so upload must run for the current preset
 * first. invalidate clears both caches and the uniform location cache, so the next upload rebuilds
 * everything.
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

/**
 * 将法阵与光柱的配置及动画状态上传为着色器 uniform。
 */
public final class GeometryUniforms {
    private static RitualPreset snapshot; private static List<JsonObject> arrays; private static JsonObject beamSettings,accents;
    /**
     * Each array uses four floats at index i*4, giving room for 24 arrays; satellites holds four
     * floats per beam, giving room for 16 beams.
     */
    private static final float[] center=new float[96],style=new float[96],tube=new float[96],tint=new float[96],motion=new float[96],satellites=new float[64];
    private static final float[] clipBounds=new float[96];
    /**
     * Two floats per siphon knot, with POINTS knots for each of 16 beams.
     */
    private static final float[] siphon=new float[16*SiphonMotion.POINTS*2]; private static float siphonClock;
    private static final Vector4f projected=new Vector4f();
    /**
     * frameTime starts as NaN, which compares unequal to every time, so the first upload always
     * recomputes; after a recompute, beam holds the number of beam arrays.
     */
    private static double frameTime=Double.NaN; private static int beam; private static float sustained,pulse,cloudScale,beamScale;
    public static void invalidate(){snapshot=null;frameTime=Double.NaN;EffectRenderer.clearLocations();}
    private static int loc(int p,String n){return EffectRenderer.location(p,n);}

    /** 按当前视图投影计算每个法阵的屏幕矩形并上传。 */
    public static void uploadView(int program, RitualPreset preset, double actualTime, Matrix4f viewProj, Vector3f camera) {
        double now = preset.animationTime(actualTime);
        // An array gets a rectangle only after the start time in style[o+1] has passed; before
        // that it stays empty. The box is lifted by up to 12 units while the array settles and
        // reaches its resting height at the end of its duration. Its half-width is 1.18 times the
        // radius, and its half-height is 0.6 of the largest diameter, but at least 0.4. A corner
        // at or behind the camera makes the rectangle full screen.
        for(int i=0;i<arrays.size();i++){int o=i*4; float x=1,y=1,x1=0,y1=0; if(now>style[o+1]){float px=center[o]-(float)camera.x,py=center[o+1]-(float)camera.y+(float)(12.0*(1.0-RitualMath.smooth(style[o+1]+motion[o+1]*.33,style[o+1]+motion[o+1],now))),pz=center[o+2]-(float)camera.z,r=center[o+3]*1.18f,h=Math.max(.4f,Math.max(tube[o],Math.max(tube[o+1],tube[o+2]))*.6f); for(int c=0;c<8;c++){viewProj.transform(projected.set(px+((c&1)==0?-r:r),py+((c&2)==0?-h:h),pz+((c&4)==0?-r:r),1f)); if(projected.w<=.001f){x=0;y=0;x1=1;y1=1;break;} float uvX=projected.x/projected.w*.5f+.5f,uvY=projected.y/projected.w*.5f+.5f; x=Math.min(x,uvX-.002f);y=Math.min(y,uvY-.002f);x1=Math.max(x1,uvX+.002f);y1=Math.max(y1,uvY+.002f);}}
            clipBounds[o]=x;clipBounds[o+1]=y;clipBounds[o+2]=x1;clipBounds[o+3]=y1;}
        GL33C.glUniform1i(loc(program, "ViewBoundsEnabled"), 1); GL33C.glUniform4fv(loc(program, "ArrayViewBounds"), clipBounds);
    }

    public static void upload(int program, RitualPreset preset, double actualTime) {
        // Resetting frameTime forces a recompute for a new preset even when the time is unchanged.
        if (snapshot != preset) { snapshot = preset; arrays = preset.arrays(); beamSettings = preset.section("beam"); accents = preset.section("accents"); frameTime = Double.NaN; }
        if (actualTime != frameTime) { frameTime = actualTime; beam = 0; double now = preset.animationTime(actualTime); double spin = RitualMath.spinClock(now);
            sustained = (float)RitualMath.sustainedCharge(now); pulse = (float)RitualMath.gatheringPulse(now); cloudScale = (float)RitualMath.chargedCloudScale(now); beamScale=(float)RitualMath.mainBeamScale(now);
            siphonClock=(float)SiphonMotion.clock(now);
            for (int i=0;i<arrays.size();i++){ JsonObject array=arrays.get(i); double[] c=RitualGeometry.center(preset,array,actualTime); int o=i*4;
                for(int d=0;d<3;d++){center[o+d]=(float)c[d];tube[o+d]=(float)RitualPreset.v(array,"diameters",d);tint[o+d]=(float)RitualPreset.v(array,"color",d);} center[o+3]=(float)RitualPreset.n(array,"radius");
                // style holds the spin angle, the start time in animation time, the detail and the
                // brightness.
                style[o]=(float)(RitualPreset.n(array,"spin")*spin); style[o+1]=(float)preset.animationTime(RitualPreset.n(array,"delay")); style[o+2]=(float)RitualPreset.n(array,"detail"); style[o+3]=(float)RitualPreset.n(array,"brightness");
                motion[o]=(float)RitualPreset.n(array,"innerSpin");
                // motion holds the inner spin, the active duration measured in animation time, and
                // the pattern index.
                motion[o+1]=(float)(preset.animationTime(RitualPreset.n(array,"delay")+RitualPreset.n(array,"duration"))-style[o+1]);
                motion[o+2]=PatternCache.index(RitualPreset.s(array,"pattern"));
                // Beam arrays are numbered in list order, and only their height goes into
                // satellites.
                if(array.get("beam").getAsBoolean()){ satellites[beam*4+1]=(float)c[1];
                    // 每条光柱 17 个虹吸节点。
                    double span=RitualPreset.n(beamSettings,"satelliteRadius")*(.5+.5*RitualMath.charge(now));
                    // span scales satelliteRadius by 0.5 plus half the charge, so a radius of 2
                    // with a charge of 0.5 gives 1.5; each knot stores the values
                    // SiphonMotion.knot returns with the false and true flags.
                    for(int knot=0;knot<SiphonMotion.POINTS;knot++){int slot=(beam*SiphonMotion.POINTS+knot)*2; siphon[slot]=(float)SiphonMotion.knot(now,beam,knot,span,false); siphon[slot+1]=(float)SiphonMotion.knot(now,beam,knot,span,true);}
                    beam++; } } }
        // These uploads run on every call, even on a cached frame, so the given program is fully
        // set whichever program it is.
        GL33C.glUniform1i(loc(program,"Configured"),1); GL33C.glUniform1i(loc(program,"ArrayCount"),arrays.size()); GL33C.glUniform1i(loc(program,"SatelliteCount"),beam);
        GL33C.glUniform4fv(loc(program,"ArrayCenterRadius"),center); GL33C.glUniform4fv(loc(program,"ArrayStyle"),style); GL33C.glUniform4fv(loc(program,"ArrayTube"),tube);
        GL33C.glUniform4fv(loc(program,"ArrayTint"),tint); GL33C.glUniform4fv(loc(program,"ArrayMotion"),motion); GL33C.glUniform4fv(loc(program,"SatelliteData"),satellites);
        GL33C.glUniform4f(loc(program,"AccentSettings"),(float)RitualPreset.n(accents,"flowGain"),(float)RitualPreset.n(accents,"curtainMotion"),(float)RitualPreset.n(accents,"contraction"),(float)RitualPreset.n(accents,"shellGain"));
        GL33C.glUniform4f(loc(program,"SustainSettings"),sustained,pulse,cloudScale,beamScale);
        GL33C.glUniform2fv(loc(program,"SiphonPoints"),siphon); GL33C.glUniform1f(loc(program,"SiphonClock"),siphonClock);
        // The last two BeamSettings components are sent as zero.
        JsonObject b=beamSettings; GL33C.glUniform4f(loc(program,"BeamSettings"),(float)RitualPreset.n(b,"top"),(float)RitualPreset.n(b,"satelliteRadius"),0f,0f);
        GL33C.glUniform4f(loc(program,"CloudSettings"),(float)RitualPreset.v(b,"cloudPosition",0),(float)RitualPreset.v(b,"cloudPosition",1),(float)RitualPreset.v(b,"cloudPosition",2),(float)RitualPreset.n(b,"cloudRadius"));
        GL33C.glUniform3f(loc(program,"EnergyTint"),(float)RitualPreset.v(b,"color",0),(float)RitualPreset.v(b,"color",1),(float)RitualPreset.v(b,"color",2));
        GL33C.glUniform1f(loc(program,"CurtainGain"),(float)RitualPreset.n(b,"curtain")); GL33C.glUniform1f(loc(program,"PulseGain"),(float)RitualPreset.n(b,"pulse")); PatternCache.bind(program);
    }
}
