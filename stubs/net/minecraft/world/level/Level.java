package net.minecraft.world.level;

/**
 * Stand-in for Minecraft's level, which no reachable registry serves. A plain Level is the client
 * side; it counts the flares released in it.
 */
public class Level {
    public int flares;

    /**
     * Releases one pair of flares. The launch angle is not modelled here.
     */
    public void releaseFlarePair(int angle) {
        flares += 2;
    }
}
