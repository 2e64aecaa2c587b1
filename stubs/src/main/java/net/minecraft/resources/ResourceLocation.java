// Stand-in for the Minecraft 1.21.1 dedicated server, not the real class: only the members the
// Stats API mod calls, plus what the launcher (net.minecraft.server.Main) needs to drive them.
package net.minecraft.resources;

public record ResourceLocation(String namespace, String path) {
    /** Parses "namespace:path"; an id without a namespace is in "minecraft". */
    public static ResourceLocation parse(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? new ResourceLocation("minecraft", id)
                : new ResourceLocation(id.substring(0, colon), id.substring(colon + 1));
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
