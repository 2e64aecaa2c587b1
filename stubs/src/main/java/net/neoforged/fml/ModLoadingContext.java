// Stand-in for NeoForge 21.1, not the real class: only the members the Stats API mod calls, plus
// what the launcher (net.minecraft.server.Main) needs to drive them.
package net.neoforged.fml;

/** Which mod is being constructed, so that what it registers goes to its container. */
public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private ModContainer activeContainer;

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public ModContainer getActiveContainer() {
        return activeContainer;
    }

    public void setActiveContainer(ModContainer container) {
        this.activeContainer = container;
    }
}
