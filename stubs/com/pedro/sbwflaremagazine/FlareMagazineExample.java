package com.pedro.sbwflaremagazine;

import com.atsuishio.superbwarfare.Mod;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import java.util.Set;
import java.util.TreeSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Example start, not part of the mod: it does the host's part on the stand-ins. It constructs the
 * mod as Forge does, seats a pilot in a helicopter on a server level and runs ticks, pressing the
 * decoy key on the ticks given as arguments. It prints each action-bar text and each change of the
 * flare count. The settings come from config/sbw_flare_magazine_patch.toml in the working directory.
 */
public final class FlareMagazineExample {
    private FlareMagazineExample() {
    }

    public static void main(String[] args) {
        new SBWFlareMagazinePatch();
        Set<Integer> presses = new TreeSet<>();
        for (String arg : args) {
            presses.add(Integer.parseInt(arg));
        }
        FlareMagazineConfig config = FlareMagazineConfig.get();
        int end = presses.stream().reduce(0, Math::max) + config.fullReloadTicks
                + config.pulsesPerCharge * config.pulseIntervalTicks;

        ServerLevel level = new ServerLevel();
        ServerPlayer pilot = new ServerPlayer(level);
        VehicleEntity helicopter = patchedVehicle(level);
        helicopter.getPassengers().add(pilot);
        int flares = 0;
        for (int tick = 1; tick <= end; tick++) {
            if (presses.contains(tick)) {
                System.out.println("tick " + tick + ": decoy key pressed");
                helicopter.setDecoyInputDown(true);
            }
            tick(helicopter);
            if (pilot.lastMessage != null) {
                System.out.println("tick " + tick + ": action bar \"" + pilot.lastMessage + "\"");
                pilot.lastMessage = null;
            }
            if (level.flares != flares) {
                flares = level.flares;
                System.out.println("tick " + tick + ": " + flares + " flares released");
            }
        }
    }

    /**
     * A vehicle whose releaseDecoy() does what the mod's mixin makes it do in the game.
     */
    static VehicleEntity patchedVehicle(Level level) {
        return new VehicleEntity(level) {
            @Override
            public void releaseDecoy() {
                FlareMagazineHooks.releaseDecoy(this);
            }
        };
    }

    /**
     * One game tick: the vehicle's own tick, then the server work that it queued.
     */
    static void tick(VehicleEntity vehicle) {
        vehicle.tick();
        Mod.tickServerWork();
    }
}
