package com.atsuishio.superbwarfare.entity.vehicle.utils;

import com.atsuishio.superbwarfare.Mod;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import net.minecraft.server.level.ServerLevel;

/**
 * Stand-in for Superb Warfare's vehicle weapon helpers, which no reachable registry serves: the
 * unpatched one-shot decoy release, 3 flare pairs 4 ticks apart, then a 200-tick reload.
 */
public final class VehicleWeaponUtils {
    private VehicleWeaponUtils() {
    }

    public static void releaseDecoy(VehicleEntity vehicle) {
        if (vehicle.decoyInputDown()) {
            if (vehicle.decoyReady() && vehicle.level() instanceof ServerLevel) {
                for (int i = 0; i < 3; i++) {
                    int angle = i * 30;
                    // The first lambda here, capturing the vehicle and an int: javac names it
                    // lambda$releaseDecoy$0(VehicleEntity, int), which the mod calls per pair.
                    Mod.queueServerWork(i * 4, () -> vehicle.level().releaseFlarePair(angle));
                }
                vehicle.setDecoyReady(false);
                vehicle.setDecoyReloadCoolDown(200);
            }
            vehicle.setDecoyInputDown(false);
        }
        if (!vehicle.decoyReady() && vehicle.getDecoyReloadCoolDown() == 0) {
            vehicle.setDecoyReady(true);
        }
    }
}
