/*
 * Base receiver for car data update events inside the app. The static senders broadcast a start
 * action or a finished action, each carrying the car id, through LocalBroadcastManager. A subclass
 * registered with register() gets these as onCarDataUpdatePreExecute or onCarDataUpdateSuccess
 * with that id, on the main thread after the send call returns. Each register() should be paired
 * with an unregister() so the receiver stops getting events.
 */
package k2m.koli.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class CarDataUpdateReceiver extends BroadcastReceiver implements CustomBroadcastReceiver, CarDataUpdateCallback {
    private static final String TAG = CarDataUpdateReceiver.class.getSimpleName();

    private static final String CAR_DATA_UPDATED = "CAR_DATA_UPDATED";
    private static final String CAR_DATA_START_UPDATE = "CAR_DATA_START_UPDATE";

    public static void sendCarDataUpdatedBroadcast(Context context, String carId) {
        Intent intent = new Intent(CAR_DATA_UPDATED);
        intent.putExtra("CAR_ID", carId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendCarDataStartUpdateBroadcast(Context context, String carId) {
        Intent intent = new Intent(CAR_DATA_START_UPDATE);
        intent.putExtra("CAR_ID", carId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // This is null when the sender put no CAR_ID, and the callback then receives null.
        String carId = intent.getStringExtra("CAR_ID");
        if (CAR_DATA_UPDATED.equals(action)) {
            onCarDataUpdateSuccess(carId);
        } else if (CAR_DATA_START_UPDATE.equals(action)) {
            onCarDataUpdatePreExecute(carId);
        }
    }

    @Override
    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(CAR_DATA_UPDATED);
        filter.addAction(CAR_DATA_START_UPDATE);
        // Both actions share one filter, so a single registration covers both callbacks.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
}
