// Stand-in for net.neoforged.fml.ModLoader (NeoForge 21.1): the host's loader: builds a mod's bus and container, constructs it and posts the registration events.
package net.neoforged.fml;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class ModLoader {
    private static final Map<Class<?>, ModContainer> LOADED = new HashMap<>();

    /** host: loads the mod once per JVM (a second call returns the same mod bus; another dist then is an error). */
    public static synchronized IEventBus load(Dist dist, Class<?> modClass) {
        ModContainer existing = LOADED.get(modClass);
        if (existing != null) {
            if (FMLEnvironment.dist != dist) throw new IllegalStateException(modClass.getName() + " was already loaded for " + FMLEnvironment.dist);
            return existing.getEventBus();
        }
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) throw new IllegalArgumentException(modClass.getName() + " has no @Mod annotation");
        FMLEnvironment.dist = dist;
        IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).allowPerPhasePost().build();
        ModContainer container = new ModContainer(mod.value(), bus);
        ModList.get().add(container);
        LOADED.put(modClass, container);
        if (Arrays.asList(mod.dist()).contains(dist)) construct(modClass, bus, container, dist);
        bus.post(new RegisterPayloadHandlersEvent());
        if (dist == Dist.CLIENT) net.minecraft.client.Minecraft.registerModBus(bus); // client registration events (key mappings, reload listeners), now or when the client starts
        return bus;
    }

    private static void construct(Class<?> modClass, IEventBus bus, ModContainer container, Dist dist) {
        // Tries each public constructor and takes the first whose parameters all fit; FML instead
        // requires exactly one public constructor and also accepts FMLModContainer.
        for (Constructor<?> c : modClass.getConstructors()) {
            Object[] args = new Object[c.getParameterCount()];
            boolean fits = true;
            for (int i = 0; i < args.length; i++) {
                Class<?> p = c.getParameterTypes()[i];
                if (p == IEventBus.class) args[i] = bus; else if (p == ModContainer.class) args[i] = container; else if (p == Dist.class) args[i] = dist; else fits = false;
            }
            if (!fits) continue;
            try { c.newInstance(args); return; }
            catch (InvocationTargetException e) { throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause()); }
            catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        }
        throw new IllegalStateException(modClass.getName() + " has no constructor taking IEventBus, ModContainer or Dist");
    }
    private ModLoader() {}
}
