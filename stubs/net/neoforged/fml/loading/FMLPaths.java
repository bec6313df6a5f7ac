// Stand-in for net.neoforged.fml.loading.FMLPaths (NeoForge 21.1): the game folders (a fresh temporary game folder until the host sets one).
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), MODSDIR("mods"), CONFIGDIR("config");

    private static Path root;
    private final String relative;
    FMLPaths(String relative) { this.relative = relative; }

    public static synchronized void loadAbsolutePaths(Path rootPath) { root = rootPath.toAbsolutePath().normalize(); }
    /** The folder, made if it is missing (the loader makes the game and config folders at start). */
    public synchronized Path get() {
        try {
            if (root == null) root = Files.createTempDirectory("standin-game");
            return Files.createDirectories(relative.isEmpty() ? root : root.resolve(relative));
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }
}
