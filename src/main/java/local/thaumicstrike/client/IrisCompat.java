package local.thaumicstrike.client;

import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/** Iris (optional) draws the hand inside its shader pipeline; while the effect draws, the hand is drawn late instead. */
public final class IrisCompat {
    /** True while GameRendererMixin draws the hand after the effect (IrisHandMixin lets it through). */
    public static volatile boolean renderingLateHand;
    private static MethodHandle shaderPackInUse;
    private static boolean looked;

    private IrisCompat() {}

    /** Iris is loaded with a shader pack in use and the effect draws this frame. */
    public static boolean deferHand() {
        return shaderPackInUse() && (StrikeClient.active() || AftermathClient.present());
    }

    private static boolean shaderPackInUse() {
        if (!looked) {
            looked = true;
            try {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                Object instance = api.getMethod("getInstance").invoke(null);
                shaderPackInUse = MethodHandles.publicLookup()
                    .findVirtual(api, "isShaderPackInUse", MethodType.methodType(boolean.class)).bindTo(instance);
            } catch (ReflectiveOperationException | LinkageError absent) {
                shaderPackInUse = null;
            }
        }
        if (shaderPackInUse == null) return false;
        try {
            return (boolean) shaderPackInUse.invokeExact();
        } catch (Throwable failure) {
            LogUtils.getLogger().warn("Iris shader pack query failed; hand no longer deferred", failure);
            shaderPackInUse = null;
            return false;
        }
    }
}
