// Stand-in for the Minecraft 1.21.1 dedicated server, not the real class: only the members the
// Stats API mod calls, plus what the launcher (net.minecraft.server.Main) needs to drive them.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static Component literal(String text) {
        return () -> text;
    }
}
