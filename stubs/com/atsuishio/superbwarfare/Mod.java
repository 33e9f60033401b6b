package com.atsuishio.superbwarfare;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Superb Warfare's mod class, which no reachable registry serves: its queue of server
 * work, run by the host's server tick.
 */
public final class Mod {
    private static final Map<Runnable, Integer> WORK = new LinkedHashMap<>();

    private Mod() {
    }

    public static void queueServerWork(int delay, Runnable action) {
        WORK.put(action, delay);
    }

    /**
     * One server tick: each action whose delay has run out runs, the others wait one tick less.
     * The actions run after the queue is walked, so that they may queue more work.
     */
    public static void tickServerWork() {
        List<Runnable> due = new ArrayList<>();
        WORK.entrySet().removeIf(work -> {
            if (work.getValue() > 0) {
                work.setValue(work.getValue() - 1);
                return false;
            }
            due.add(work.getKey());
            return true;
        });
        due.forEach(Runnable::run);
    }
}
