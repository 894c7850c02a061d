/*
 * Runs on each alarm. It groups the offline photos in the database by photo type, passes the total
 * and the groups to LogUtils, then has the scheduling manager arm the next run. onCreate runs
 * before any intent is handled, and on API 26+ it creates a low-importance notification channel
 * and puts the service in the foreground. The next alarm is armed only after logging returns.
 */
package k2m.koli.service

import android.app.IntentService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build

import androidx.core.app.NotificationCompat

import k2m.koli.utils.DatabaseHelper
import k2m.koli.utils.LogUtils

class OfflinePhotoQueueService : IntentService(SERVICE_NAME) {

    companion object {
        const val SERVICE_NAME = "OfflinePhotoQueueService\$SmsValet"
        const val MESSAGE = "OfflinePhotoQueueService"
        /**
         * Serves as the PendingIntent request code in the scheduling manager and as the foreground
         * notification id here.
         */
        const val SERVICE_REQUEST_CODE = 9009

        const val CHANNEL_ID = "SendingServiceChannel"
        const val NOTIFY_BROADCAST_NAME = "NotifyBroadcast\$SendingService"

        const val DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss"

    }

    override fun onCreate() {
        super.onCreate()
        initNotification()
    }

    override fun onHandleIntent(intent: Intent?) {

        val ctx = this

        val db = DatabaseHelper.getInstance(ctx)
        val photos = db.allOfflinePhotos
        val photosSize = photos.size
        // Maps each photo type, which may be null, to the model object ids of its photos. An id
        // that is not positive is stored as null, so the photo is still counted. Example: types 1,
        // 1, 2 with ids 5, 0, 7 give {1=[5, null], 2=[7]}.
        val countMap = mutableMapOf<Int?, MutableList<Long?>>()

        photos.forEach { photo ->
            val key = photo.photoType
            val value = if (countMap.contains(key)) countMap.getValue(key) else mutableListOf<Long?>()
            value.add(if (photo.modelObjectId > 0) photo.modelObjectId else null)
            countMap.put(key, value)
        }

        LogUtils.logOfflinePhotoQueue(photosSize, countMap, applicationContext)

        // reset next job after execution
        OfflinePhotoQueueSchedulingManager.reschedule(ctx)
    }

    private fun initNotification() {

        // Below Oreo no channel is created and the service is not moved to the foreground.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return

        val notificationManager = baseContext
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val notificationChannel = NotificationChannel(CHANNEL_ID, "default",
            NotificationManager.IMPORTANCE_LOW)

        notificationChannel.lightColor = Color.parseColor("#662d91")
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_SECRET

        notificationManager.createNotificationChannel(notificationChannel)

        val notification = NotificationCompat.Builder(baseContext, CHANNEL_ID)
            .setColor(Color.parseColor("#662d91"))
            .setColorized(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()

        // The request code is also used as the notification id.
        startForeground(SERVICE_REQUEST_CODE, notification)
    }
}
