/*
 * Background worker, started by the alarm that JobSchedulingManager sets, that uploads stored log
 * entries and deletes those the server accepts. Each run initializes Logger, reads up to 500 logs
 * and the total count, and sets Logger.interval from that count. It then groups the logs into
 * LogRequest objects and sends each synchronously, deleting a request's ids only when the response
 * succeeds and its body reports success. A failure in one request is printed and the loop goes on,
 * and the handler ends by calling Logger.reschedule(). On Android O and above, onCreate first
 * makes the service foreground on a low-importance channel.
 */
package com.selvario.service

import android.app.AlarmManager
import android.app.IntentService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.selvario.Logger
import com.selvario.domain.web.BaseResponse
import com.selvario.domain.web.LogRequest
import com.selvario.domain.web.NetModule
import retrofit2.Response

class SendingService : IntentService(SERVICE_NAME) {

    companion object {
        const val MESSAGE = "Logger"

        const val NOTIFY_BROADCAST_NAME = "NotifyBroadcast\$SendingService"

        const val SERVICE_NAME = "SendLogService$$MESSAGE"
        /**
         * Shared with JobSchedulingManager as the PendingIntent request code, and used here as the
         * foreground notification id.
         */
        const val SERVICE_REQUEST_CODE = 9009
        const val CHANNEL_ID = "SendingServiceChannel"

        const val DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss"
    }

    override fun onCreate() {
        super.onCreate()

        this.initNotification()
    }

    override fun onHandleIntent(intent: Intent?) {

        // Logger is set up first because the database and interval are read through it below.
        Logger.initialize(this.applicationContext)

        if (Logger.debug) {
            Log.v(SERVICE_NAME, "starting job")
        }

        //ile logów na raz wysłac
        val nLogs = Logger.database?.logDao()?.getNLogs(500)

        //ile logów w bazie
        val logsCount = Logger.database?.logDao()?.logsCount ?: 0

        //Krótszy interwał dla dużej ilości logów
        Logger.interval = if(logsCount > 500) {
            // INTERVAL_HALF_HOUR is 30 minutes, so 750 stored logs give 1 minute. Exactly 500 logs
            // fall into the else branch, which gives 10 minutes.
            AlarmManager.INTERVAL_HALF_HOUR / 30
        } else {
            AlarmManager.INTERVAL_HALF_HOUR / 3
        }

        // The interval is in milliseconds, so dividing by 60000 prints minutes, for example 600000
        // gives 10.
        Log.v(SERVICE_NAME, "Number of logs in database: $logsCount, interval set to: ${Logger.interval/(1000*60)} min.")

        if (Logger.debug) {
            Log.v(SERVICE_NAME, "logs to send ${nLogs?.size}")
        }

        // nLogs is null when Logger.database is null. Nothing is then sent, but the reschedule at
        // the end still runs.
        if (nLogs != null) {

            if (nLogs.isNotEmpty()) {

                val netModule = NetModule()

                val logRequests = LogRequest.generateLogRequestsFromData(nLogs)

                if (Logger.debug) {
                    Log.v(SERVICE_NAME, "requests to send ${logRequests.size}")
                }

                for (logRequest in logRequests) {
                    try {

                        // execute() blocks until the server answers, which this worker thread
                        // allows.
                        val response: Response<BaseResponse> =
                            netModule.getRestApi().logAPKErrors(logRequest.model).execute()
                        if (response.isSuccessful && response.body() != null) {

                            response.body()?.let {

                                // Only the ids carried by this request are deleted, so logs beyond
                                // the first 500 or from failed requests stay for a later run.
                                if (it.success) {
                                    for (item in logRequest.sendingLogsIds) {

                                        val id = item.toLong()

                                        Logger.database?.logDao()?.deleteById(id)

                                        if (Logger.debug) {
                                            Log.v(SERVICE_NAME, "deleted log $id")
                                        }
                                    }
                                }
                            }
                        }

                    } catch (e: Exception) {
                        // Catching per request lets the remaining requests still be sent, and the
                        // failed request's logs stay in the database.
                        e.printStackTrace()
                    }
                }
            }
        }

        Logger.reschedule()
    }

    private fun initNotification() {

        // Notification channels exist only from O, so older releases skip the foreground setup
        // entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        val mNotificationManager =
                baseContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel =
                NotificationChannel(CHANNEL_ID, "default", NotificationManager.IMPORTANCE_NONE)
        channel.setLightColor(Color.parseColor("#662d91"))
        channel.lockscreenVisibility = Notification.VISIBILITY_SECRET
        mNotificationManager.createNotificationChannel(channel)

        val mNotification = NotificationCompat.Builder(baseContext, CHANNEL_ID)
            .setColor(Color.parseColor("#662d91"))
            .setColorized(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()

        // Reuses SERVICE_REQUEST_CODE as the notification id.
        startForeground(SERVICE_REQUEST_CODE, mNotification)
    }
}
