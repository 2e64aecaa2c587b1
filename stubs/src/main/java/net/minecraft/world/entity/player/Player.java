// Stand-in for the Minecraft 1.21.1 dedicated server, not the real class: only the members the
// Stats API mod calls, plus what the launcher (net.minecraft.server.Main) needs to drive them.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public class Player {
    private final GameProfile profile;
    private final Level level;
    private final double x;
    private final double y;
    private final double z;

    /**
     * The position is fixed at construction; Minecraft's players move.
     */
    public Player(GameProfile profile, Level level, double x, double y, double z) {
        this.profile = profile;
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public UUID getUUID() {
        return profile.getId();
    }

    public Component getName() {
        return Component.literal(profile.getName());
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Level level() {
        return level;
    }
}
