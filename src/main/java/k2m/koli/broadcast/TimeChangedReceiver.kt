/*
 * Keeps the stored clock offsets in step when the system clock is changed or the device boots, and
 * then logs the current time values. The offset is wall-clock time minus time since boot, so it
 * stays the same while the clock runs normally and moves only when the clock is set. On a time
 * change, a shift of more than a second is stored and also taken off the server time difference.
 * On boot the offset is simply stored again. After either case, and for any other intent, it logs
 * server time, server difference, device time and time zone when a context is present.
 */
package k2m.koli.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import k2m.koli.manager.TimePreferencesManager
import k2m.koli.utils.Config
import k2m.koli.utils.DateUtils
import k2m.koli.utils.LogUtils
import java.util.HashMap
import java.util.TimeZone

/**
 * A [BroadcastReceiver] that handles [Intent#ACTION_TIME_CHANGED] and [Intent#ACTION_BOOT_COMPLETED]
 */
class TimeChangedReceiver : BroadcastReceiver() {

    companion object {

        val TAG: String = TimeChangedReceiver::class.java.simpleName

        /**
         * Get the difference between the current system time and the time elapsed since device boot
         */
        fun getCurrentBootElapsedTimeDifference(): Long =
                System.currentTimeMillis() - SystemClock.elapsedRealtime()
    }

    /**
     * Both arguments may be null: a null context skips the stored updates and the logging, and a
     * null intent skips to the logging check.
     */
    override fun onReceive(context: Context?, intent: Intent?) {

        if (intent?.action == Intent.ACTION_TIME_CHANGED) {

            val prefsManager = context?.let { TimePreferencesManager(it) }
            val curBootElapsedTimeDiff = getCurrentBootElapsedTimeDifference()
            // Example: stored offset 1000000 and current offset 1060000 (clock moved forward 60 s)
            // give timeDiff 60000.
            val timeDiff = curBootElapsedTimeDiff - Config.BOOT_ELAPSED_TIME_DIFFERENCE

            // A zero stored offset counts as not yet set, so it is only stored and the server
            // difference is left alone.
            if (Config.BOOT_ELAPSED_TIME_DIFFERENCE == 0L) {
                prefsManager?.updateBootElapsedTimeDifference(curBootElapsedTimeDiff)
                Log.d(TAG, "Time change detected, BOOT_ELAPSED_TIME_DIFFERENCE initialised.")
            } else {
                // Shifts of up to 1000 ms are ignored, because the two clock reads are not taken
                // at the same instant.
                if (Math.abs(timeDiff) > 1000) {
                    prefsManager?.updateBootElapsedTimeDifference(curBootElapsedTimeDiff)
                    // Example: server difference 5000 with timeDiff 60000 becomes -55000, so
                    // device time plus server difference keeps its old sum.
                    prefsManager?.updateServerTimeDifference(Config.SERVER_TIME_DIFFERENCE - timeDiff)
                    Log.d(TAG, "Time change detected: ${timeDiff / 1000} sec.")
                }
            }
        } else if (intent?.action == Intent.ACTION_BOOT_COMPLETED) {
            // After a boot, elapsedRealtime starts again from zero and the old offset no longer
            // applies, so it is overwritten without any comparison.
            val prefsManager = context?.let { TimePreferencesManager(it) }
            val curBootElapsedTimeDiff = getCurrentBootElapsedTimeDifference()
            prefsManager?.updateBootElapsedTimeDifference(curBootElapsedTimeDiff)
            Log.d(TAG, "Device boot detected, BOOT_ELAPSED_TIME_DIFFERENCE initialised.")
        }

        // Runs after both branches and for any other action, so every received broadcast is
        // logged.
        if (context != null) {
            val timeExtra: HashMap<String, String> = HashMap()
            val currentTime = DateUtils.getCurrentServerTimeMillis()
            timeExtra.put("current server time millis", currentTime.toString())
            val serverTimeDiff = Config.SERVER_TIME_DIFFERENCE
            timeExtra.put("server time difference", serverTimeDiff.toString())
            val deviceCurTime = System.currentTimeMillis()
            timeExtra.put("current device time millis", deviceCurTime.toString())
            //current device time zone
            val timeZone = TimeZone.getDefault()
            timeExtra.put("current device time zone", "${timeZone.displayName} id: ${timeZone.id}")

            LogUtils.logTimeChangeEvent(context, timeExtra)
        }
    }
}
