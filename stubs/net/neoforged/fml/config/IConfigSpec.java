// Stand-in for net.neoforged.fml.config.IConfigSpec (NeoForge 21.1): a config specification the loader loads.
package net.neoforged.fml.config;

import java.nio.file.Path;

public interface IConfigSpec {
    /** host: loads the values from the file (missing or invalid values take their defaults); save() writes them back there. */
    void load(Path file);
}
