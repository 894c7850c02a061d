/*
 * Stores a server time offset and a boot-elapsed time offset in private shared preferences, then
 * copies both into Config after each write. When the server offset is saved while Config's
 * boot-elapsed offset is still zero, the boot-elapsed offset is taken from TimeChangedReceiver and
 * saved too.
 */
package k2m.koli.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import k2m.koli.broadcast.TimeChangedReceiver
import k2m.koli.utils.Config

class TimePreferencesManager (context: Context) {

    private val sharedPreferences: SharedPreferences = context.getSharedPreferences("k2m.koli.prefs", Context.MODE_PRIVATE)
    /**
     * One editor is shared by every write; apply updates the in-memory preferences at once, so
     * updatePreferences reads the new value straight away.
     */
    private val editor = sharedPreferences.edit()

    fun updateBootElapsedTimeDifference(bootElapsedTimeDifference: Long){
        editor.putLong("KEY_BOOT_ELAPSED_TIME_DIFFERENCE", bootElapsedTimeDifference)
        editor.apply()
        updatePreferences()
    }

    fun updateServerTimeDifference(timeDifference: Long) {
        editor.putLong("KEY_SERVER_TIME_DIFFERENCE", timeDifference)
        editor.apply()
        updatePreferences()

        // Zero means the boot-elapsed offset was never set, since updatePreferences has just
        // reloaded it.
        if (Config.BOOT_ELAPSED_TIME_DIFFERENCE == 0L) {
            updateBootElapsedTimeDifference(TimeChangedReceiver.getCurrentBootElapsedTimeDifference())
            Log.d(TimeChangedReceiver.TAG, "BOOT_ELAPSED_TIME_DIFFERENCE initialised.")
        }
    }

    fun updatePreferences() {
        // The current Config value is the default, so a missing key leaves Config unchanged.
        Config.BOOT_ELAPSED_TIME_DIFFERENCE = sharedPreferences.getLong(
            "KEY_BOOT_ELAPSED_TIME_DIFFERENCE",
            Config.BOOT_ELAPSED_TIME_DIFFERENCE
        )
        Config.SERVER_TIME_DIFFERENCE = sharedPreferences.getLong(
            "KEY_SERVER_TIME_DIFFERENCE",
            Config.SERVER_TIME_DIFFERENCE
        )
    }
}
