/*
 * Drives FlareMagazineHooks tick by tick on a server and a client level, and checks the flares the
 * level counts, the pilot's last action-bar text and the reload cooldown. Each tick is the
 * vehicle's tick and then the queued server work, so a pair queued with no delay lands on the
 * press tick. The defaults give 5 charges of 6 pairs, 6 ticks apart, and a 400-tick reload.
 */
package com.pedro.sbwflaremagazine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each helicopter here releases its decoy through FlareMagazineHooks, as the mixin makes it do.
 */
final class FlareMagazineHooksTest {
    private static final String RELOADING = "§eFlares recarregando!";

    private final ServerLevel level = new ServerLevel();
    private final ServerPlayer pilot = new ServerPlayer(level);
    private final VehicleEntity helicopter = FlareMagazineExample.patchedVehicle(level);

    @BeforeEach
    void seatPilot() {
        // The passenger list is live, so adding the pilot seats the player who gets the action-bar
        // texts.
        helicopter.getPassengers().add(pilot);
    }

    @Test
    void fullMagazineFiresFiveChargesThenReloadsWhole() throws Exception {
        Settings.write(Settings.MARKER);
        // One tick without a press lets the hook run on the server before the first charge.
        run(helicopter, 1);
        for (int charge = 1; charge <= 5; charge++) {
            int before = level.flares;
            press(helicopter);
            // Charge n leaves 5 - n, so the third press shows 2/5. Only the fifth starts the
            // 400-tick reload, and the earlier ones leave the cooldown at 0.
            assertEquals(charge < 5 ? "§aFlares: " + (5 - charge) + "/5" : RELOADING, pilot.lastMessage);
            assertEquals(charge < 5 ? 0 : 400, helicopter.getDecoyReloadCoolDown());
            assertEquals(before + 2, level.flares, "first pair at once");
            run(helicopter, 5);
            assertEquals(before + 2, level.flares);
            run(helicopter, 1);
            assertEquals(before + 4, level.flares, "next pair 6 ticks later");
            if (charge == 1) {
                pilot.lastMessage = null;
                press(helicopter);
                assertNull(pilot.lastMessage, "a press within 20 ticks fires nothing");
            }
            // Each charge spans 1 + 5 + 1 + 30 = 37 ticks, or 38 with the extra press, which is
            // past the 20-tick gap. Its 6 pairs add 12 flares.
            run(helicopter, 30);
            assertEquals(before + 12, level.flares);
        }

        pilot.lastMessage = null;
        press(helicopter);
        run(helicopter, 40);
        assertEquals(RELOADING, pilot.lastMessage);
        assertEquals(60, level.flares, "an empty magazine fires nothing");

        // The cooldown drops by one in each vehicle tick, before releaseDecoy runs. When it
        // reaches 0, the hook reports the full magazine.
        while (helicopter.getDecoyReloadCoolDown() > 0) {
            run(helicopter, 1);
        }
        assertEquals("§aFlares: 5/5", pilot.lastMessage);
    }

    @Test
    void clientLevelOnlyClearsThePress() throws Exception {
        Settings.write(Settings.MARKER);
        Level client = new Level();
        VehicleEntity vehicle = FlareMagazineExample.patchedVehicle(client);
        press(vehicle);
        run(vehicle, 40);

        assertFalse(vehicle.decoyInputDown());
        assertFalse(vehicle.getPersistentData().contains("sfmp_initialized"));
        assertEquals(0, client.flares);
    }

    @Test
    void disabledPatchLeavesSuperbWarfaresOwnRelease() throws Exception {
        Settings.write(Settings.MARKER, "enabled = false");
        press(helicopter);
        // With the patch off, the unpatched release sets a 200-tick cooldown on the press tick. It
        // queues 3 pairs at delays 0, 4 and 8, and all of them run within the 20 ticks that
        // follow.
        assertEquals(200, helicopter.getDecoyReloadCoolDown());
        run(helicopter, 20);

        assertEquals(6, level.flares, "the stand-in's 3 pairs");
        assertNull(pilot.lastMessage);
    }

    @Test
    void changedCapacityRescalesStoredCharges() throws Exception {
        Settings.write(Settings.MARKER);
        run(helicopter, 1);
        for (int charge = 1; charge <= 3; charge++) {
            press(helicopter);
            run(helicopter, 20);
        }
        assertEquals("§aFlares: 2/5", pilot.lastMessage);

        // The write waits out the recheck, so the press below reads capacity 3 while 2 charges are
        // still stored.
        Settings.write(Settings.MARKER, "magazine_capacity = 3");
        press(helicopter);
        assertEquals(RELOADING, pilot.lastMessage, "2 of 5 became 1 of 3, and this press fired it");
    }

    private static void press(VehicleEntity vehicle) {
        vehicle.setDecoyInputDown(true);
        // The input is set before the tick, so that tick's releaseDecoy sees the press.
        run(vehicle, 1);
    }

    private static void run(VehicleEntity vehicle, int ticks) {
        for (int i = 0; i < ticks; i++) {
            FlareMagazineExample.tick(vehicle);
        }
    }
}
