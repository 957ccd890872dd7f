package com.calvotor.util;

import android.os.PowerManager;

import java.util.HashSet;
import java.util.Set;

/**
 * One partial wake lock held while any task is running. acquire and release take the task as a
 * key; the lock is taken by the first key and let go when the last key is released.
 */
public class InWakeLock {

    private static final String TAG = "InWakeLock";
    private final PowerManager.WakeLock wakeLock;
    private final Set<Object> holders = new HashSet<>();

    public InWakeLock(PowerManager powerManager) {
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "calvotor:" + TAG);
        wakeLock.setReferenceCounted(false);
    }

    public synchronized void acquire(Object key) {
        if (holders.add(key) && holders.size() == 1) {
            wakeLock.acquire();
        }
    }

    public synchronized void release(Object key) {
        if (holders.remove(key) && holders.isEmpty() && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Forgets every key and lets the lock go.
     */
    public synchronized void reset() {
        holders.clear();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
