/*
 * Keeps at most one wake lock in a static field. Acquiring does nothing while a lock is held, and
 * releasing frees it and clears the field, so the next acquire creates a new lock.
 */
package com.alderen.mobile.android.fzzs.patient.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * 闹钟唤醒锁: held from the alarm broadcast until the alarm screen is closed.
 */
public class AlarmAlertWakeLock {
    private static PowerManager.WakeLock sCpuWakeLock;

    public static void acquireCpuWakeLock(Context context) {
        if (sCpuWakeLock != null) {
            return;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        sCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "fzzsp:AlarmAlertWakeLock");
        // Acquired with no timeout, so the lock stays held until releaseCpuLock is called.
        sCpuWakeLock.acquire();
    }

    public static void releaseCpuLock() {
        if (sCpuWakeLock != null) {
            sCpuWakeLock.release();
            sCpuWakeLock = null;
        }
    }
}
