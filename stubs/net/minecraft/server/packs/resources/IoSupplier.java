// Stand-in for net.minecraft.server.packs.resources.IoSupplier (Minecraft 1.21.1): opens something that may fail with IOException.
package net.minecraft.server.packs.resources;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}
