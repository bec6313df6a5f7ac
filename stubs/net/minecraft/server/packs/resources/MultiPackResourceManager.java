// Stand-in for net.minecraft.server.packs.resources.MultiPackResourceManager (Minecraft 1.21.1): the classpath's assets/ or data/ first, then each pack folder, later packs on top.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

public class MultiPackResourceManager implements ResourceManager {
    private final List<Path> roots = new ArrayList<>();

    /** host constructor: the classpath roots of type's directory, then packDirs (each laid out as a pack: <dir>/assets or <dir>/data). */
    public MultiPackResourceManager(PackType type, List<Path> packDirs) {
        try {
            ClassLoader loader = Optional.ofNullable(Thread.currentThread().getContextClassLoader()).orElse(getClass().getClassLoader());
            for (URL url : Collections.list(loader.getResources(type.getDirectory()))) {
                URI uri = url.toURI();
                if (uri.getScheme().equals("jar")) {
                    FileSystem fs;
                    try { fs = FileSystems.newFileSystem(uri, Map.of()); } catch (FileSystemAlreadyExistsException e) { fs = FileSystems.getFileSystem(uri); }
                    roots.add(fs.getPath("/" + type.getDirectory()));
                } else roots.add(Path.of(uri));
            }
        } catch (IOException e) { throw new UncheckedIOException(e); } catch (Exception e) { throw new IllegalStateException(e); }
        // Pack folders are used as bare directories: no pack.mcmeta is read, so pack filter
        // sections and .mcmeta metadata play no part, unlike the game's manager, which works on
        // PackResources.
        for (Path dir : packDirs) if (Files.isDirectory(dir.resolve(type.getDirectory()))) roots.add(dir.resolve(type.getDirectory()));
    }

    private static Resource resource(Path root, Path file) { return new Resource(root.toString(), () -> Files.newInputStream(file)); }

    @Override public Set<String> getNamespaces() {
        Set<String> out = new TreeSet<>();
        for (Path root : roots) try (Stream<Path> s = Files.list(root)) {
            s.filter(Files::isDirectory).map(p -> p.getFileName().toString().replace("/", "")).filter(ResourceLocation::isValidNamespace).forEach(out::add);
        } catch (IOException e) { throw new UncheckedIOException(e); }
        return out;
    }
    @Override public List<Resource> getResourceStack(ResourceLocation location) {
        List<Resource> out = new ArrayList<>();
        for (Path root : roots) {
            Path file = root.resolve(location.getNamespace()).resolve(location.getPath());
            if (Files.isRegularFile(file)) out.add(resource(root, file));
        }
        return out;
    }
    @Override public Optional<Resource> getResource(ResourceLocation location) {
        List<Resource> stack = getResourceStack(location);
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack.getLast());
    }
    @Override public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>();
        for (Path root : roots) for (String ns : getNamespaces()) {
            Path base = root.resolve(ns);
            Path dir = base.resolve(path);
            if (!Files.isDirectory(dir)) continue;
            try (Stream<Path> s = Files.walk(dir)) {
                for (Path file : s.filter(Files::isRegularFile).toList()) {
                    StringBuilder rel = new StringBuilder();
                    for (Path part : base.relativize(file)) rel.append(rel.length() > 0 ? "/" : "").append(part.toString().replace("/", ""));
                    ResourceLocation id = ResourceLocation.tryParse(ns + ":" + rel);
                    if (id != null && filter.test(id)) out.put(id, resource(root, file));
                }
            } catch (IOException e) { throw new UncheckedIOException(e); }
        }
        return out;
    }
}
