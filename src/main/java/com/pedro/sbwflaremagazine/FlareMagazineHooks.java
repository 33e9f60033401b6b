/*
 * Replaces the vehicle's decoy release with a magazine of charges kept in the entity's persistent
 * data. releaseDecoy reads the config and calls the reflected original release when the feature is
 * disabled. On the client side it only clears the input flag. On the server it initializes or
 * rescales the stored state and refills an empty magazine once the vehicle's reload cooldown is
 * zero or less. For a press that passes the minimum interval, launchCharge fires a burst of flare
 * pairs through a reflected helper and work queue. It then spends a charge and starts the full
 * reload when the magazine empties. Reflected methods are resolved lazily into volatile fields,
 * and a failed launch hands over to the original release.
 */
package com.pedro.sbwflaremagazine;

import java.lang.reflect.Method;

public final class FlareMagazineHooks {
    /**
     * These keys live in the entity's persistent data. Renaming one loses the stored state of
     * existing vehicles.
     */
    private static final String INITIALIZED = "sfmp_initialized";
    private static final String CHARGES = "sfmp_charges";
    private static final String CAPACITY = "sfmp_capacity";
    private static final String LAST_USE = "sfmp_last_use_tick";
    private static final String FORCE_ORIGINAL = "sfmp_force_original";

    /**
     * Lazily resolved and cached. With concurrent callers the worst case is resolving twice. A
     * null result is not cached, so lookup is retried on later calls.
     */
    private static volatile Method flarePairMethod;
    private static volatile Method queueServerWorkMethod;
    private static volatile Method originalReleaseMethod;
    private static volatile boolean reflectionFailureLogged;

    private FlareMagazineHooks() {
    }

    public static void releaseDecoy(Object helicopter) {
        if (helicopter == null) {
            return;
        }

        FlareMagazineConfig config = FlareMagazineConfig.get();
        if (!config.enabled) {
            invokeOriginalRelease(helicopter);
            return;
        }

        // Input is read before the side check so the client branch can clear it.
        boolean input = ReflectionBridge.decoyInputDown(helicopter);
        if (!ReflectionBridge.isLogicalServer(helicopter)) {
            if (input) {
                ReflectionBridge.setDecoyInputDown(helicopter, false);
            }
            return;
        }

        initializeOrMigrate(helicopter, config);
        // The force-original flag is only reset here. No branch in this method reads it.
        if (ReflectionBridge.persistentBoolean(helicopter, FORCE_ORIGINAL)) {
            ReflectionBridge.putPersistentBoolean(helicopter, FORCE_ORIGINAL, false);
        }

        // Stored charges are clamped and written back; for example, 9 with a capacity of 5 becomes
        // 5.
        int charges = clampCharges(ReflectionBridge.persistentInt(helicopter, CHARGES, config.magazineCapacity), config);
        ReflectionBridge.putPersistentInt(helicopter, CHARGES, charges);

        // A negative cooldown counts as zero.
        int cooldown = Math.max(0, ReflectionBridge.decoyReloadCooldown(helicopter));
        // A refill happens only when the magazine is empty and the cooldown read from the vehicle
        // is zero or less. Otherwise the ready flag simply mirrors whether any charge remains.
        if (charges <= 0 && cooldown <= 0) {
            charges = config.magazineCapacity;
            ReflectionBridge.putPersistentInt(helicopter, CHARGES, charges);
            ReflectionBridge.setDecoyReady(helicopter, true);
            if (config.showActionbar) {
                showCount(helicopter, charges, config.magazineCapacity);
            }
            if (config.debugLogging) {
                System.out.println(SBWFlareMagazinePatch.LOG_PREFIX + "Magazine reload completed: "
                        + charges + " charges ready.");
            }
        } else {
            ReflectionBridge.setDecoyReady(helicopter, charges > 0);
        }

        // Readiness is refreshed on every call, even without input, so the ready flag tracks the
        // magazine.
        if (!input) {
            return;
        }
        // The press is consumed here. A later call reads false unless the input is set again.
        ReflectionBridge.setDecoyInputDown(helicopter, false);

        if (charges <= 0) {
            ReflectionBridge.setDecoyReady(helicopter, false);
            if (config.showActionbar) {
                showReloading(helicopter);
            }
            return;
        }

        int now = ReflectionBridge.tickCount(helicopter);
        // The negative fallback lies far below any non-negative tick count, so a missing value
        // never blocks the interval check.
        int last = ReflectionBridge.persistentInt(helicopter, LAST_USE, -536870912);
        // The subtraction is done in long to avoid int overflow. Example: now 100, last 90,
        // minimum 20 gives 10 < 20, so the press is dropped, and its input was already cleared
        // above.
        if ((long) now - last < config.minimumUseIntervalTicks) {
            return;
        }

        ReflectionBridge.setDecoyReady(helicopter, true);
        ReflectionBridge.setDecoyReloadCooldown(helicopter, 0);
        // On failure the input is set, the original release is called, and the input is cleared
        // again. Charges and last-use time are left unchanged on this path.
        if (!launchCharge(helicopter, config)) {
            ReflectionBridge.setDecoyInputDown(helicopter, true);
            invokeOriginalRelease(helicopter);
            ReflectionBridge.setDecoyInputDown(helicopter, false);
            return;
        }

        // Only a successful launch records the tick and spends a charge.
        ReflectionBridge.putPersistentInt(helicopter, LAST_USE, now);
        charges--;
        ReflectionBridge.putPersistentInt(helicopter, CHARGES, charges);

        // When the last charge is spent, the decoy becomes not ready and the cooldown is set to
        // the full reload time, 400 ticks by default. The refill branch above restores the
        // magazine on a later call once that cooldown reads zero or less.
        if (charges <= 0) {
            ReflectionBridge.setDecoyReady(helicopter, false);
            ReflectionBridge.setDecoyReloadCooldown(helicopter, config.fullReloadTicks);
            if (config.showActionbar) {
                showReloading(helicopter);
            }
        } else {
            ReflectionBridge.setDecoyReady(helicopter, true);
            ReflectionBridge.setDecoyReloadCooldown(helicopter, 0);
            if (config.showActionbar) {
                showCount(helicopter, charges, config.magazineCapacity);
            }
        }

        if (config.debugLogging) {
            System.out.println(SBWFlareMagazinePatch.LOG_PREFIX + "Charge fired: remaining="
                    + charges + ", pairs=" + config.pulsesPerCharge + ".");
        }
    }

    private static void showReloading(Object helicopter) {
        ReflectionBridge.displayActionbarToPassenger(helicopter, "§eFlares recarregando!");
    }

    /**
     * Shows remaining over capacity, for example 3/5.
     */
    private static void showCount(Object helicopter, int charges, int capacity) {
        ReflectionBridge.displayActionbarToPassenger(helicopter,
                "§aFlares: " + charges + "/" + capacity);
    }

    /**
     * On first sight of an entity it seeds a full magazine and stores the capacity. It sets the
     * last use to the current tick minus the minimum interval, so the first press is allowed at
     * once. Later, if the configured capacity has changed, charges are rescaled proportionally.
     * For example, 2 of 3 with a new capacity of 5 gives round(3.33) = 3.
     */
    private static void initializeOrMigrate(Object helicopter, FlareMagazineConfig config) {
        boolean initialized = ReflectionBridge.persistentBoolean(helicopter, INITIALIZED);
        int storedCapacity = ReflectionBridge.persistentInt(helicopter, CAPACITY, config.magazineCapacity);
        if (!initialized) {
            ReflectionBridge.putPersistentBoolean(helicopter, INITIALIZED, true);
            ReflectionBridge.putPersistentInt(helicopter, CAPACITY, config.magazineCapacity);
            ReflectionBridge.putPersistentInt(helicopter, CHARGES, config.magazineCapacity);
            ReflectionBridge.putPersistentInt(helicopter, LAST_USE,
                    ReflectionBridge.tickCount(helicopter) - config.minimumUseIntervalTicks);
            ReflectionBridge.putPersistentBoolean(helicopter, FORCE_ORIGINAL, false);
            ReflectionBridge.setDecoyReady(helicopter, true);
            return;
        }

        if (storedCapacity != config.magazineCapacity) {
            int oldCharges = ReflectionBridge.persistentInt(helicopter, CHARGES, storedCapacity);
            // A stored capacity of zero or less cannot be scaled from, so the magazine is simply
            // filled.
            int scaled = storedCapacity <= 0
                    ? config.magazineCapacity
                    : Math.round((oldCharges / (float) storedCapacity) * config.magazineCapacity);
            scaled = Math.max(0, Math.min(config.magazineCapacity, scaled));
            ReflectionBridge.putPersistentInt(helicopter, CAPACITY, config.magazineCapacity);
            ReflectionBridge.putPersistentInt(helicopter, CHARGES, scaled);
        }
    }

    private static int clampCharges(int value, FlareMagazineConfig config) {
        return Math.max(0, Math.min(config.magazineCapacity, value));
    }

    /**
     * Returns false without firing if either reflected method is missing. With 6 pairs and an
     * interval of 6, delays of 6, 12, 18, 24 and 30 ticks are queued. If an exception occurs
     * partway through the loop, pairs already fired or queued stay, and the false result still
     * leads the caller to the original release.
     */
    private static boolean launchCharge(Object helicopter, FlareMagazineConfig config) {
        Method pair = resolveFlarePairMethod();
        Method queue = resolveQueueMethod();
        if (pair == null || queue == null) {
            logReflectionFailure();
            return false;
        }

        try {
            // Fire the first pair now and queue the remaining pairs at fixed intervals.
            pair.invoke(null, helicopter, 6);
            for (int i = 1; i < config.pulsesPerCharge; i++) {
                final int delay = i * config.pulseIntervalTicks;
                // Each queued pulse re-resolves the method and swallows its own errors, so a
                // failing pulse never propagates into the queue that runs it.
                Runnable pulse = () -> {
                    try {
                        Method delayedPair = resolveFlarePairMethod();
                        if (delayedPair != null) {
                            delayedPair.invoke(null, helicopter, 12);
                        }
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                    }
                };
                queue.invoke(null, delay, pulse);
            }
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            logReflectionFailure();
            return false;
        }
    }

    /**
     * Finds a two-parameter method with this exact name on the helper class or its superclasses.
     * It returns null if the class is missing or the lookup throws.
     */
    private static Method resolveFlarePairMethod() {
        Method cached = flarePairMethod;
        if (cached != null) {
            return cached;
        }
        try {
            Class<?> type = Class.forName(
                    "com.atsuishio.superbwarfare.entity.vehicle.utils.VehicleWeaponUtils");
            Method resolved = ReflectionBridge.privateMethod(type, "lambda$releaseDecoy$0", 2);
            flarePairMethod = resolved;
            return resolved;
        } catch (ClassNotFoundException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Same lazy lookup, applied to the two-parameter queue method on the mod's main class.
     */
    private static Method resolveQueueMethod() {
        Method cached = queueServerWorkMethod;
        if (cached != null) {
            return cached;
        }
        try {
            Class<?> type = Class.forName("com.atsuishio.superbwarfare.Mod");
            Method resolved = ReflectionBridge.privateMethod(type, "queueServerWork", 2);
            queueServerWorkMethod = resolved;
            return resolved;
        } catch (ClassNotFoundException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Uses the first declared one-parameter releaseDecoy method, made accessible and cached. If
     * none exists, the call silently does nothing.
     */
    private static void invokeOriginalRelease(Object helicopter) {
        try {
            Method method = originalReleaseMethod;
            if (method == null) {
                Class<?> type = Class.forName(
                        "com.atsuishio.superbwarfare.entity.vehicle.utils.VehicleWeaponUtils");
                for (Method candidate : type.getDeclaredMethods()) {
                    if (candidate.getName().equals("releaseDecoy") && candidate.getParameterCount() == 1) {
                        candidate.setAccessible(true);
                        method = candidate;
                        originalReleaseMethod = candidate;
                        break;
                    }
                }
            }
            if (method != null) {
                method.invoke(null, helicopter);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            logReflectionFailure();
        }
    }

    /**
     * Logs only the first failure per process. The flag is not synchronized, so concurrent first
     * failures can both print.
     */
    private static void logReflectionFailure() {
        if (!reflectionFailureLogged) {
            reflectionFailureLogged = true;
            System.err.println(SBWFlareMagazinePatch.LOG_PREFIX
                    + "SBW flare helper unavailable; a safe per-use fallback will be attempted.");
        }
    }
}
