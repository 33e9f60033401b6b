package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/**
 * Stand-in for Minecraft's server-side player, which no reachable registry serves. It keeps the
 * last text shown to it, for the example and the tests to read.
 */
public class ServerPlayer extends Entity {
    public String lastMessage;

    public ServerPlayer(ServerLevel level) {
        super(level);
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        lastMessage = message.getString();
    }
}
