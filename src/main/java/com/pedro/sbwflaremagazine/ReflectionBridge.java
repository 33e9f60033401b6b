/*
 * Reflection helpers let the patch reach game and mod objects without compile-time dependencies.
 * Methods are matched by any of several candidate names, by parameter count, by whether they are
 * static, and by runtime argument types, walking up superclasses. Matches are cached in concurrent
 * maps. Failures such as a null target, a missing member or an invocation exception come back as
 * null, false or a fallback instead of throwing. The typed wrappers build on invoke and invokeVoid
 * for the server check, the tick counter, decoy state, persistent data and passenger messages.
 */
package com.pedro.sbwflaremagazine;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class ReflectionBridge {
    /**
     * The key is class name, joined candidate names, argument count and static flag. Failed
     * lookups are not stored, so each one rescans the class chain.
     */
    private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();
    private static final Map<String, Field> FIELDS = new ConcurrentHashMap<>();

    private ReflectionBridge() {
    }

    static Object invokeNoArg(Object target, String... names) {
        return invoke(target, names);
    }

    /**
     * Returns null when the target is null, no method fits, or the call throws. It also returns
     * null for void methods, which is why invokeVoid reports success separately.
     */
    static Object invoke(Object target, String[] names, Object... args) {
        if (target == null) {
            return null;
        }
        Method method = findCompatibleMethod(target.getClass(), names, args, false);
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(target, args);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    static boolean invokeVoid(Object target, String[] names, Object... args) {
        if (target == null) {
            return false;
        }
        Method method = findCompatibleMethod(target.getClass(), names, args, false);
        if (method == null) {
            return false;
        }
        try {
            method.invoke(target, args);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /**
     * This is the static counterpart of invoke, called with a null receiver.
     */
    static Object invokeStatic(Class<?> type, String[] names, Object... args) {
        Method method = findCompatibleMethod(type, names, args, true);
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(null, args);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Only a level whose runtime class has exactly this name counts. A subclass or a null level
     * gives false.
     */
    static boolean isLogicalServer(Object target) {
        Object level = invokeNoArg(target, "level", "m_9236_");
        return level != null && level.getClass().getName()
                .equals("net.minecraft.server.level.ServerLevel");
    }

    /**
     * Returns 0 when neither field can be read.
     */
    static int tickCount(Object target) {
        Number value = readNumberField(target, "tickCount", "f_19797_");
        return value == null ? 0 : value.intValue();
    }

    /**
     * True only when the call returns a Boolean true. A missing method or a failure reads as
     * false.
     */
    static boolean decoyInputDown(Object helicopter) {
        return invokeNoArg(helicopter, "decoyInputDown") instanceof Boolean value && value;
    }

    static void setDecoyInputDown(Object helicopter, boolean value) {
        invokeVoid(helicopter, new String[] {"setDecoyInputDown"}, value);
    }

    static void setDecoyReady(Object helicopter, boolean value) {
        invokeVoid(helicopter, new String[] {"setDecoyReady"}, value);
    }

    static int decoyReloadCooldown(Object helicopter) {
        Object value = invokeNoArg(helicopter, "getDecoyReloadCoolDown");
        return value instanceof Number number ? number.intValue() : 0;
    }

    static void setDecoyReloadCooldown(Object helicopter, int ticks) {
        invokeVoid(helicopter, new String[] {"setDecoyReloadCoolDown"}, ticks);
    }

    /**
     * A missing data object, missing method or non-Boolean result all read as false.
     */
    static boolean persistentBoolean(Object entity, String key) {
        Object data = invokeNoArg(entity, "getPersistentData");
        return invoke(data, new String[] {"getBoolean", "m_128471_"}, key) instanceof Boolean value && value;
    }

    static void putPersistentBoolean(Object entity, String key, boolean value) {
        Object data = invokeNoArg(entity, "getPersistentData");
        invokeVoid(data, new String[] {"putBoolean", "m_128379_"}, key, value);
    }

    /**
     * Only an explicit false from contains returns the fallback. If contains cannot be called,
     * getInt is still tried, and a non-number result also gives the fallback.
     */
    static int persistentInt(Object entity, String key, int fallback) {
        Object data = invokeNoArg(entity, "getPersistentData");
        if (data == null) {
            return fallback;
        }
        Object contains = invoke(data, new String[] {"contains", "m_128441_"}, key);
        if (contains instanceof Boolean present && !present) {
            return fallback;
        }
        Object value = invoke(data, new String[] {"getInt", "m_128451_"}, key);
        return value instanceof Number number ? number.intValue() : fallback;
    }

    static void putPersistentInt(Object entity, String key, int value) {
        Object data = invokeNoArg(entity, "getPersistentData");
        invokeVoid(data, new String[] {"putInt", "m_128405_"}, key, value);
    }

    /**
     * Sends to the first passenger whose class name contains ServerPlayer, passing true as the
     * message call's second argument. All failures are swallowed, and an empty or missing
     * passenger list sends nothing.
     */
    static void displayActionbarToPassenger(Object helicopter, String message) {
        try {
            Object passengers = invokeNoArg(helicopter, "getPassengers", "m_20197_");
            if (!(passengers instanceof List<?> list) || list.isEmpty()) {
                return;
            }
            Object player = null;
            for (Object candidate : list) {
                if (candidate != null && candidate.getClass().getName().contains("ServerPlayer")) {
                    player = candidate;
                    break;
                }
            }
            if (player == null) {
                return;
            }
            Class<?> componentType = Class.forName("net.minecraft.network.chat.Component");
            Object component = invokeStatic(componentType, new String[] {"literal", "m_237113_"}, message);
            if (component == null) {
                return;
            }
            invokeVoid(player, new String[] {"displayClientMessage", "m_5661_"}, component, true);
        } catch (ClassNotFoundException | RuntimeException ignored) {
        }
    }

    /**
     * Searches the subclass before its superclasses and returns the first match by name and
     * parameter count. If setAccessible throws, it moves on to the next candidate. Results are not
     * cached here.
     */
    static Method privateMethod(Class<?> type, String name, int argumentCount) {
        Class<?> current = type;
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == argumentCount) {
                    try {
                        method.setAccessible(true);
                        return method;
                    } catch (RuntimeException ignored) {
                    }
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * Among several fitting overloads, the first in getDeclaredMethods order wins, and that order
     * is not specified.
     */
    private static Method findCompatibleMethod(
            Class<?> type, String[] names, Object[] args, boolean wantStatic) {
        String key = type.getName() + '#' + String.join("|", names)
                + ':' + args.length + ':' + wantStatic;
        Method cached = METHODS.get(key);
        // A cached method is rechecked because the same key can serve different argument types,
        // such as a null versus a value.
        if (cached != null && compatible(cached.getParameterTypes(), args)) {
            return cached;
        }

        Class<?> current = type;
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getParameterCount() != args.length
                        || wantStatic != Modifier.isStatic(method.getModifiers())) {
                    continue;
                }
                boolean named = false;
                for (String name : names) {
                    if (method.getName().equals(name)) {
                        named = true;
                        break;
                    }
                }
                if (!named || !compatible(method.getParameterTypes(), args)) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                    METHODS.put(key, method);
                    return method;
                } catch (RuntimeException ignored) {
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * A null argument fits any reference parameter but no primitive. Primitives are compared
     * through their wrapper, with no widening, so an Integer fits int but not long.
     */
    private static boolean compatible(Class<?>[] expected, Object[] args) {
        for (int i = 0; i < expected.length; i++) {
            if (args[i] == null) {
                if (expected[i].isPrimitive()) {
                    return false;
                }
                continue;
            }
            if (!wrap(expected[i]).isAssignableFrom(args[i].getClass())) {
                return false;
            }
        }
        return true;
    }

    /**
     * void.class is primitive but unmatched, so it falls through and is returned unchanged.
     */
    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == float.class) {
            return Float.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        if (type == byte.class) {
            return Byte.class;
        }
        if (type == short.class) {
            return Short.class;
        }
        if (type == char.class) {
            return Character.class;
        }
        return type;
    }

    /**
     * Names are tried in order, and the first one whose field holds a Number is returned. Fields
     * are cached per class and name. A name that is never found is searched for again on every
     * call.
     */
    private static Number readNumberField(Object target, String... names) {
        if (target == null) {
            return null;
        }
        for (String name : names) {
            String key = target.getClass().getName() + '#' + name;
            Field field = FIELDS.get(key);
            Class<?> current = target.getClass();
            // The superclass walk stops at the first class that declares the name.
            while (field == null && current != null) {
                try {
                    field = current.getDeclaredField(name);
                    field.setAccessible(true);
                    FIELDS.put(key, field);
                    break;
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    current = current.getSuperclass();
                }
            }
            try {
                Object value = field == null ? null : field.get(target);
                if (value instanceof Number number) {
                    return number;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return null;
    }
}
