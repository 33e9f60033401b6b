package com.atsuishio.superbwarfare.entity.vehicle.base;

import com.atsuishio.superbwarfare.entity.vehicle.utils.VehicleWeaponUtils;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Stand-in for Superb Warfare's vehicle, which no reachable registry serves: its decoy state and a
 * tick that ends in releaseDecoy(), the method that the mod's mixin replaces.
 */
public class VehicleEntity extends Entity {
    private boolean decoyInputDown;
    private boolean decoyReady = true;
    private int decoyReloadCoolDown;

    public VehicleEntity(Level level) {
        super(level);
    }

    public void tick() {
        tickCount++;
        if (decoyReloadCoolDown > 0) {
            decoyReloadCoolDown--;
        }
        releaseDecoy();
    }

    public void releaseDecoy() {
        VehicleWeaponUtils.releaseDecoy(this);
    }

    public boolean decoyInputDown() {
        return decoyInputDown;
    }

    public void setDecoyInputDown(boolean decoyInputDown) {
        this.decoyInputDown = decoyInputDown;
    }

    public boolean decoyReady() {
        return decoyReady;
    }

    public void setDecoyReady(boolean decoyReady) {
        this.decoyReady = decoyReady;
    }

    public int getDecoyReloadCoolDown() {
        return decoyReloadCoolDown;
    }

    public void setDecoyReloadCoolDown(int decoyReloadCoolDown) {
        this.decoyReloadCoolDown = decoyReloadCoolDown;
    }
}
