// Stand-in for the Minecraft 1.21.1 dedicated server, not the real class: only the members the
// Stats API mod calls, plus what the launcher (net.minecraft.server.Main) needs to drive them.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementType;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The advancements of the world's data packs: {@code <datapacks>/<pack>/data/<namespace>/advancement/<path>.json}
 * has the id {@code <namespace>:<path>}.
 */
public class ServerAdvancementManager {
    private final List<AdvancementHolder> advancements = new ArrayList<>();

    public ServerAdvancementManager(Path datapacks) throws IOException {
        if (!Files.isDirectory(datapacks)) {
            return;
        }
        // Only pack folders under the world's datapacks folder are read here. Unlike the real
        // server, zipped packs and the built-in vanilla advancements are never loaded. An id found
        // in two packs is also added twice, where the real server lets the later pack replace it.
        try (Stream<Path> files = Files.walk(datapacks)) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".json"))::iterator) {
                Path relative = datapacks.relativize(file);
                if (relative.getNameCount() < 5 || !relative.getName(1).toString().equals("data")
                        || !relative.getName(3).toString().equals("advancement")) {
                    continue;
                }
                String path = relative.subpath(4, relative.getNameCount()).toString().replace('\\', '/');
                ResourceLocation id = new ResourceLocation(relative.getName(2).toString(), path.substring(0, path.length() - ".json".length()));
                JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                Optional<DisplayInfo> display = Optional.ofNullable(json.getAsJsonObject("display")).map(ServerAdvancementManager::display);
                advancements.add(new AdvancementHolder(id, new Advancement(display)));
            }
        }
    }

    private static DisplayInfo display(JsonObject display) {
        Item icon = new Item(ResourceLocation.parse(display.getAsJsonObject("icon").get("id").getAsString()));
        AdvancementType frame = display.has("frame")
                ? AdvancementType.valueOf(display.get("frame").getAsString().toUpperCase(Locale.ROOT)) : AdvancementType.TASK;
        return new DisplayInfo(new ItemStack(icon), text(display.get("title")), text(display.get("description")), frame);
    }

    /** A text component: a plain string, or an object with "text" or "translate" (the key itself stands for its translation). */
    private static Component text(JsonElement element) {
        if (element.isJsonPrimitive()) {
            return Component.literal(element.getAsString());
        }
        JsonObject object = element.getAsJsonObject();
        return Component.literal((object.has("text") ? object.get("text") : object.get("translate")).getAsString());
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return advancements;
    }
}
