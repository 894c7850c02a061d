/*
 * Schedules and cancels one wake-up alarm that starts SendingService, and records in private
 * shared preferences whether an alarm is taken to be pending. The no-argument scheduleJob acts
 * only while that flag is false and then arms the alarm one second ahead. scheduleJob(time) always
 * sets the flag and arms the alarm for the given wall-clock time, and cancelJob clears the flag
 * and cancels the alarm. Both paths build the PendingIntent from the same service class and
 * request code, so cancel matches the alarm that was set.
 */
package com.selvario.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import com.selvario.Logger

class JobSchedulingManager(context: Context) {

    private val context: Context
    private val sharedPreferences: SharedPreferences
    /**
     * A single Editor is reused by every method, and each put is followed by apply(), which
     * commits in the background.
     */
    private val editor: SharedPreferences.Editor

    companion object {
        val TAG: String = JobSchedulingManager::class.java.simpleName

        const val SHARED_PREF_KEY = "SharedPrefKey\$Logger"
        const val JOB_SCHEDULED_PREF_KEY = "JobScheduledPrefKey\$Logger"
    }

    init {
        this.context = context

        this.sharedPreferences =
                this.context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE)
        this.editor = this.sharedPreferences.edit()
    }

    fun scheduleJob() {
        // While the flag is already true the call does nothing, so a pending alarm is not replaced
        // by a new one one second away.
        if (!this.sharedPreferences.getBoolean(JOB_SCHEDULED_PREF_KEY, false)) {
            this.editor.putBoolean(JOB_SCHEDULED_PREF_KEY, true)
            this.editor.apply()
            scheduleJob(System.currentTimeMillis() + 1000)
        }
    }

    fun scheduleJob(time: Long) {
        if (Logger.debug) {
            Log.v(TAG, "scheduling job")
        }

        this.editor.putBoolean(JOB_SCHEDULED_PREF_KEY, true)
        this.editor.apply()

        val alarmMgr = this.context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(this.context, SendingService::class.java)
        val alarmIntent =
                PendingIntent.getService(this.context,
                    SendingService.SERVICE_REQUEST_CODE,
                    intent, 0)

        // From M the alarm may fire exactly even while the device idles; from KitKat it is exact;
        // earlier releases use plain set().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                time, alarmIntent)

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            alarmMgr.setExact(AlarmManager.RTC_WAKEUP,
                time, alarmIntent)

        } else {

            alarmMgr.set(AlarmManager.RTC_WAKEUP, time, alarmIntent)
        }
    }

    fun cancelJob() {
        if (Logger.debug) {
            Log.v(TAG, "cancelling job")
        }

        this.editor.putBoolean(JOB_SCHEDULED_PREF_KEY, false)
        this.editor.apply()

        val alarmMgr = this.context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(this.context, SendingService::class.java)
        val pendingIntent =
                PendingIntent.getService(this.context, SendingService.SERVICE_REQUEST_CODE,
                    intent, 0)

        // Cancelling works because the PendingIntent built above matches the scheduled one by
        // service class and request code.
        alarmMgr.cancel(pendingIntent)
    }
}
