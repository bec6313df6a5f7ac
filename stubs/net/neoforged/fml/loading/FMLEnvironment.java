// Stand-in for net.neoforged.fml.loading.FMLEnvironment (NeoForge 21.1): the running side (set by the host's ModLoader).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    /**
     * This field is mutable and defaults to DEDICATED_SERVER; the real field is final.
     */
    public static Dist dist = Dist.DEDICATED_SERVER;
    public static boolean production = false;
}
