// Stand-in for the Minecraft 1.21.1 dedicated server, not the real class: only the members the
// Stats API mod calls, plus what the launcher (net.minecraft.server.Main) needs to drive them.
package net.minecraft.advancements;

import java.util.Locale;

/** An advancement's frame. */
public enum AdvancementType {
    TASK, CHALLENGE, GOAL;

    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
