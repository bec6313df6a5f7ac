// Stand-in for cpw.mods.modlauncher.TransformingClassLoader (ModLauncher, which NeoForge 21.1 starts the game with): host: defines the game's, the mod's and the start's classes itself, each passed through the Mixin transformer, and begins the launch.
package cpw.mods.modlauncher;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.mixin.FMLMixinService;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public class TransformingClassLoader extends ClassLoader {
    // defined here, child-first: the host's stand-ins, the mod and the start; java.*, Mixin, ASM and the real libraries stay with the parent
    private static final List<String> OWN = List.of("net.minecraft.", "com.mojang.", "net.neoforged.fml.", "net.neoforged.neoforge.", "local.thaumicstrike.", "example.");
    private IMixinTransformer transformer;

    private TransformingClassLoader(ClassLoader parent) { super(parent); }

    @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Classes under these prefixes are read from the parent and defined here; ModLauncher's
        // loader resolves classes through module layers instead.
        if (OWN.stream().noneMatch(name::startsWith)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes;
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    if (in == null) throw new ClassNotFoundException(name);
                    bytes = transformer.transformClassBytes(name, name, in.readAllBytes());
                } catch (IOException e) { throw new ClassNotFoundException(name, e); }
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    // host: starts Mixin with the configs that neoforge.mods.toml names ([[mixins]] config; the "client" lists for Dist.CLIENT only) and runs
    // main's main(args) again in a new transforming loader; false when main already runs in one (the launch's own run)
    public static boolean launch(Class<?> main, String[] args, Dist dist) throws Exception {
        if (main.getClassLoader() instanceof TransformingClassLoader) return false;
        TransformingClassLoader loader = new TransformingClassLoader(main.getClassLoader());
        FMLMixinService.loader = loader;
        System.setProperty("mixin.service", FMLMixinService.class.getName());
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(dist == Dist.CLIENT ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        try (InputStream in = loader.getResourceAsStream("META-INF/neoforge.mods.toml")) {
            Matcher config = Pattern.compile("(?m)^\\[\\[mixins]]\\s+config\\s*=\\s*\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            while (config.find()) Mixins.addConfiguration(config.group(1));
        }
        loader.transformer = ((FMLMixinService) MixinService.getService()).transformer();
        Thread.currentThread().setContextClassLoader(loader);
        try { loader.loadClass(main.getName()).getMethod("main", String[].class).invoke(null, (Object) args); }
        catch (InvocationTargetException e) { throw e.getCause() instanceof Exception cause ? cause : e; }
        return true;
    }
}
