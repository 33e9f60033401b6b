/*
 * Forge mod entry class whose constructor reads the flare magazine config and prints its charge
 * capacity, pairs per charge and full reload ticks to standard output.
 */
package com.pedro.sbwflaremagazine;

import net.minecraftforge.fml.common.Mod;

/**
 * Reusing MOD_ID keeps the annotation and other readers of the constant on one id string.
 */
@Mod(SBWFlareMagazinePatch.MOD_ID)
public final class SBWFlareMagazinePatch {
    public static final String MOD_ID = "sbw_flare_magazine_patch";
    public static final String LOG_PREFIX = "[SBW Flare Magazine Patch] ";

    public SBWFlareMagazinePatch() {
        FlareMagazineConfig config = FlareMagazineConfig.get();
        System.out.println(LOG_PREFIX + "1.2.0 loaded: " + config.magazineCapacity + " reliable charges, "
                + config.pulsesPerCharge + " pairs per charge, full reload " + config.fullReloadTicks
                + " ticks; stale-state recovery enabled.");
    }
}
