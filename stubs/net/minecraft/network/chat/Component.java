package net.minecraft.network.chat;

/**
 * Stand-in for Minecraft's chat component, which no reachable registry serves: plain text only.
 */
public interface Component {
    String getString();

    static Component literal(String text) {
        return () -> text;
    }
}
