// Stand-in for net.minecraft.Util (Minecraft 1.21.1): shared executors and the platform (open a file in the desktop).
package net.minecraft;

import com.mojang.logging.LogUtils;
import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Util {
    private static final ExecutorService IO = Executors.newCachedThreadPool(r -> daemon(r, "IO-Worker"));

    private static Thread daemon(Runnable r, String name) { Thread t = new Thread(r, name); t.setDaemon(true); return t; }
    public static ExecutorService nonCriticalIoPool() { return IO; }

    public static OS getPlatform() {
        String name = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        return name.contains("win") ? OS.WINDOWS : name.contains("mac") ? OS.OSX : name.contains("linux") || name.contains("unix") ? OS.LINUX : OS.UNKNOWN;
    }

    public enum OS {
        LINUX, SOLARIS, WINDOWS, OSX, UNKNOWN;
        /** Asks the desktop to open the file (xdg-open, open or explorer); failures are logged. */
        public void openFile(File file) {
            String[] command = switch (this) { case WINDOWS -> new String[] {"explorer", file.getAbsolutePath()}; case OSX -> new String[] {"open", file.getAbsolutePath()}; default -> new String[] {"xdg-open", file.getAbsolutePath()}; };
            try { new ProcessBuilder(command).start(); } catch (IOException e) { LogUtils.getLogger().error("Couldn't open file {}", file, e); }
        }
    }
}
