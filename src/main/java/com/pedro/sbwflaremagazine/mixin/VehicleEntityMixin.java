package com.pedro.sbwflaremagazine.mixin;

import com.pedro.sbwflaremagazine.FlareMagazineHooks;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Joins the magazine to Superb Warfare: the vehicle's tick calls its releaseDecoy() on both sides,
 * and this replaces that call with the patched release. The static
 * VehicleWeaponUtils.releaseDecoy stays unpatched, since the hook calls it as the original release.
 */
@Mixin(targets = "com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity", remap = false)
abstract class VehicleEntityMixin {
    @Inject(method = "releaseDecoy()V", at = @At("HEAD"), cancellable = true)
    private void sbwFlareMagazine$releaseDecoy(CallbackInfo callback) {
        FlareMagazineHooks.releaseDecoy(this);
        callback.cancel();
    }
}
