// Stand-in for NeoForge 21.1, not the real class: only the members the Stats API mod calls, plus
// what the launcher (net.minecraft.server.Main) needs to drive them.
package net.neoforged.fml.config;

import java.util.Locale;

import net.neoforged.neoforge.common.ModConfigSpec;

/** A config a mod registered: loaded from {@code <world>/serverconfig/<modid>-server.toml}. */
public class ModConfig {
    public enum Type {
        SERVER
    }

    private final Type type;
    private final ModConfigSpec spec;
    private final String modId;

    public ModConfig(Type type, ModConfigSpec spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    public String getFileName() {
        return modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
    }
}
