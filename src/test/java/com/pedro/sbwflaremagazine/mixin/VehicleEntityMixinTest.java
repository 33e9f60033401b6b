/*
 * Checks that the mixin config lists VehicleEntityMixin in its package. It also checks that the
 * handler injects into the vehicle's no-argument void releaseDecoy as cancellable, which the
 * handler needs because it cancels the call.
 */
package com.pedro.sbwflaremagazine.mixin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import java.io.InputStream;
import java.lang.reflect.Method;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.Inject;

final class VehicleEntityMixinTest {
    @Test
    void mixinConfigNamesTheInjectionIntoTheVehiclesRelease() throws Exception {
        try (InputStream json = getClass().getResourceAsStream("/sbw_flare_magazine_patch.mixins.json")) {
            String config = new String(json.readAllBytes(), UTF_8);
            assertTrue(config.contains("\"package\": \"com.pedro.sbwflaremagazine.mixin\""));
            assertTrue(config.contains("\"VehicleEntityMixin\""));
        }
        // VehicleEntityMixin declares a single method, so index 0 is the handler.
        Method handler = VehicleEntityMixin.class.getDeclaredMethods()[0];
        Inject inject = handler.getAnnotation(Inject.class);
        assertArrayEquals(new String[] {"releaseDecoy()V"}, inject.method());
        assertTrue(inject.cancellable());
        // The V in the target descriptor stands for void, so the target's return type must match
        // it.
        assertEquals(void.class, VehicleEntity.class.getMethod("releaseDecoy").getReturnType());
    }
}
