// Stand-in for NeoForge 21.1, not the real class: only the members the Stats API mod calls, plus
// what the launcher (net.minecraft.server.Main) needs to drive them.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER;

    public boolean isDedicatedServer() {
        return this == DEDICATED_SERVER;
    }
}
