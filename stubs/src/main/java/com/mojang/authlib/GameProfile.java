// Stand-in for the Minecraft 1.21.1 dedicated server, not the real class: only the members the
// Stats API mod calls, plus what the launcher (net.minecraft.server.Main) needs to drive them.
package com.mojang.authlib;

import java.util.UUID;

public class GameProfile {
    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
