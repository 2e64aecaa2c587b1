// Stand-in for the Minecraft 1.21.1 dedicated server, not the real class: only the members the
// Stats API mod calls, plus what the launcher (net.minecraft.server.Main) needs to drive them.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class DisplayInfo {
    private final ItemStack icon;
    private final Component title;
    private final Component description;
    private final AdvancementType type;

    public DisplayInfo(ItemStack icon, Component title, Component description, AdvancementType type) {
        this.icon = icon;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public ItemStack getIcon() {
        return icon;
    }

    public Component getTitle() {
        return title;
    }

    public Component getDescription() {
        return description;
    }

    public AdvancementType getType() {
        return type;
    }
}
