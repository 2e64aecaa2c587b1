// Stand-in for the Minecraft 1.21.1 dedicated server, not the real class: only the members the
// Stats API mod calls, plus what the launcher (net.minecraft.server.Main) needs to drive them.
package net.minecraft.server.players;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/** Names of the players the server has seen: usercache.json, an array of {"name", "uuid"}, and each join. */
public class GameProfileCache {
    private final Map<UUID, GameProfile> profiles = new HashMap<>();

    public GameProfileCache(Path file) throws IOException {
        if (Files.exists(file)) {
            for (JsonElement element : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
                JsonObject entry = element.getAsJsonObject();
                add(new GameProfile(UUID.fromString(entry.get("uuid").getAsString()), entry.get("name").getAsString()));
            }
        }
    }

    /**
     * Unlike Minecraft, add never saves usercache.json.
     */
    public void add(GameProfile profile) {
        profiles.put(profile.getId(), profile);
    }

    public Optional<GameProfile> get(UUID uuid) {
        return Optional.ofNullable(profiles.get(uuid));
    }
}
