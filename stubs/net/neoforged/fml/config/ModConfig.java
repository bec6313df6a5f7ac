// Stand-in for net.neoforged.fml.config.ModConfig (NeoForge 21.1): one registered config of a mod.
package net.neoforged.fml.config;

import java.util.Locale;
import net.neoforged.fml.ModContainer;

public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP;
        public String extension() { return name().toLowerCase(Locale.ROOT); }
    }
    private final Type type;
    private final IConfigSpec spec;
    private final String fileName, modId;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) { this.type = type; this.spec = spec; this.modId = container.getModId(); this.fileName = fileName; }
    public Type getType() { return type; }
    public String getFileName() { return fileName; }
    public String getModId() { return modId; }
}
