package net.minecraft.server.level;

import net.minecraft.world.level.Level;

/**
 * Stand-in for Minecraft's server level, which no reachable registry serves: the mod checks for
 * this exact class name to know that it runs on the logical server.
 */
public class ServerLevel extends Level {
}
