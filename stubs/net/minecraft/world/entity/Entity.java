package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/**
 * Stand-in for Minecraft's entity, which no reachable registry serves: only the members that the
 * mod reaches by name.
 */
public class Entity {
    public int tickCount;
    private final Level level;
    private final CompoundTag persistentData = new CompoundTag();
    private final List<Entity> passengers = new ArrayList<>();

    public Entity(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    /**
     * The live list, so that a host seats a passenger by adding it.
     */
    public List<Entity> getPassengers() {
        return passengers;
    }
}
