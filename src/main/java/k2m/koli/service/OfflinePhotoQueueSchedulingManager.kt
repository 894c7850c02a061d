/*
 * Schedules OfflinePhotoQueueService through AlarmManager and keeps a shared-preferences flag that
 * records whether an alarm has been armed. start arms a first run five minutes ahead, but only
 * when the flag is false or no matching PendingIntent exists. reschedule, which the service calls
 * after each run, always arms the next run twenty minutes ahead. stop clears the flag and cancels
 * the alarm. All paths build the same service Intent with the same request code, so they create,
 * replace or cancel one shared PendingIntent.
 */
package k2m.koli.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

class OfflinePhotoQueueSchedulingManager {

    companion object {

        /**
         * In milliseconds: 1000*60*20 = 1,200,000 (twenty minutes) between runs, and 1000*60*5 =
         * 300,000 (five minutes) before the first run.
         */
        const val INTERVAL: Int = 1000*60*20
        const val FIRST_SEND_TIME: Int = 1000*60*5

        val TAG = OfflinePhotoQueueSchedulingManager::class.java.simpleName

        const val SHARED_PREF_KEY = "SharedPrefKey\$SmsValet"
        const val JOB_SCHEDULED_PREF_KEY = "JobScheduledPrefKey\$SmsValet"

        fun start(ctx: Context) = scheduleJob(ctx)

        /**
         * The time is counted from the moment of the call, so the next run lands twenty minutes
         * after the service finishes its work.
         */
        fun reschedule(ctx: Context) = scheduleJob(System.currentTimeMillis() + INTERVAL, ctx)

        fun stop(ctx: Context) = cancelJob(ctx)

        private fun scheduleJob(ctx: Context) {
            // Calling start again while the flag is set and the PendingIntent still exists leaves
            // the pending alarm alone, so the first run is not pushed back.
            if (!ctx
                    .getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE)
                    .getBoolean(JOB_SCHEDULED_PREF_KEY, false)
                || PendingIntent.getService(ctx, OfflinePhotoQueueService.SERVICE_REQUEST_CODE,
                    Intent(ctx, OfflinePhotoQueueService::class.java),
                    PendingIntent.FLAG_NO_CREATE) == null
            ) {
                scheduleJob(System.currentTimeMillis() + FIRST_SEND_TIME, ctx)
            }
        }

        /**
         * The flag is written with apply(), which saves in the background, before the alarm is
         * armed. Flags 0 reuse any PendingIntent that already matches this request code and
         * Intent, and setting an alarm for an equal PendingIntent replaces the earlier one, so
         * only one alarm stays pending.
         */
        private fun scheduleJob(time: Long, ctx: Context) {

            with (ctx.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE).edit()) {
                Log.v(TAG, "scheduling job")
                putBoolean(JOB_SCHEDULED_PREF_KEY, true)
                apply()
            }

            val alarmMgr = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            val intent = Intent(ctx, OfflinePhotoQueueService::class.java)
            val pendingIntent = PendingIntent.getService(ctx,
                OfflinePhotoQueueService.SERVICE_REQUEST_CODE, intent, 0)

            // API 23+ fires exactly even in Doze, API 19–22 fires exactly, and older releases use
            // set, which was already exact there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmMgr.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent)
            } else {
                alarmMgr.set(AlarmManager.RTC_WAKEUP, time, pendingIntent)
            }
        }

        private fun cancelJob(ctx: Context) {

            with (ctx.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE).edit()) {
                Log.v(TAG, "cancelling job")
                putBoolean(JOB_SCHEDULED_PREF_KEY, false)
                apply()
            }

            val alarmMgr = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            val intent = Intent(ctx, OfflinePhotoQueueService::class.java)
            val pendingIntent = PendingIntent.getService(ctx,
                OfflinePhotoQueueService.SERVICE_REQUEST_CODE, intent, 0)

            // The PendingIntent is created here if needed only so it can be matched; cancel
            // removes any alarm that uses an equal one.
            alarmMgr.cancel(pendingIntent)
        }

    }
}
