// Stand-in for NeoForge 21.1, not the real class: only the members the Stats API mod calls, plus
// what the launcher (net.minecraft.server.Main) needs to drive them.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    /** The side this game runs as; the stand-in server is a dedicated server. */
    public static Dist dist = Dist.DEDICATED_SERVER;
}
