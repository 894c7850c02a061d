/*
 * Posts a status-bar notification with the given title through a lazily created singleton; tapping
 * it relaunches the calling activity's current intent. Ids come from a counter starting at 1 and
 * post-incremented on each call, so the first call uses 1, the next 2, and later notifications do
 * not replace earlier ones.
 */
package k2m.koli;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

public class RequestNotification {
	private int notificationId = 1;
	static RequestNotification instance;
	Activity activity;

	public static RequestNotification getInstance() {
		if (instance == null)
			instance = new RequestNotification();
		return instance;
	}

	private Notification notification;
	private NotificationManager notificationManager;
	public static void showNotification(String title, Activity activity) {
		getInstance()._showNotification(title, activity);
	}

	void _showNotification(String title, Activity activity) {

		notificationManager = (NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Uses the legacy constructor with the current time; auto-cancel removes it on tap and the
		// default sound plays.
		notification = new Notification(R.drawable.ico,
				title, System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;

		PendingIntent pendingIntent = PendingIntent.getActivity(
				activity.getApplicationContext(), 0, activity.getIntent(), 0);
		notification.contentIntent = pendingIntent;
		notificationManager.notify(notificationId++, notification);
	}
}
