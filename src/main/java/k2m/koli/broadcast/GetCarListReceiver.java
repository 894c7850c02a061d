/*
 * Base receiver that tells subscribers in the same process whether a car list download returned
 * data or an empty list. Each static sender posts its own action through LocalBroadcastManager and
 * logs whether the broadcast reached a receiver. onReceive turns CAR_LIST_DOWNLOADED into
 * onCarListDownloaded and CAR_LIST_EMPTY into onCarListEmpty, so each broadcast triggers one of
 * the two callbacks.
 */
package k2m.koli.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class GetCarListReceiver extends BroadcastReceiver implements CustomBroadcastReceiver, GetCarListCallback {
    private static final String TAG = GetCarListReceiver.class.getSimpleName();

    private static final String CAR_LIST_DOWNLOADED = "CAR_LIST_DOWNLOADED";
    private static final String CAR_LIST_EMPTY = "CAR_LIST_EMPTY";

    public static void sendCarListDownloadedBroadcast(Context context) {
        Intent intent = new Intent(CAR_LIST_DOWNLOADED);
        boolean sent = LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        Log.i(TAG, "sendCarListDownloadedBroadcast, sent: " + sent);
    }

    public static void sendEmptyCarListDownloadedBroadcast(Context context) {
        Intent intent = new Intent(CAR_LIST_EMPTY);
        boolean sent = LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        Log.i(TAG, "sendEmptyCarListDownloadedBroadcast, sent: " + sent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (CAR_LIST_DOWNLOADED.equals(action)) {
            onCarListDownloaded();
        } else if (CAR_LIST_EMPTY.equals(action)) {
            onCarListEmpty();
        }
    }

    @Override
    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(CAR_LIST_DOWNLOADED);
        filter.addAction(CAR_LIST_EMPTY);
        // One registration listens for both outcomes, and the callbacks run on the main thread
        // after the sender returns.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void unregister(Context context) {
        // Drops every filter registered for this receiver.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
}
