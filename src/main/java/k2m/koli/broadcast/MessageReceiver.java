/*
 * Relays "new message" notifications for a car inside the app process through
 * LocalBroadcastManager. A sender calls newMessageReveived with a car id, and each registered
 * subclass receives that id in onReceiveMessage. A subclass must call register before it can be
 * notified and unregister with the same receiver when it is done.
 */
package k2m.koli.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class MessageReceiver extends BroadcastReceiver implements CustomBroadcastReceiver, MessageReceiverCallback {

    private static final String TAG = MessageReceiver.class.getSimpleName();
    private static final String ACTION_MESSAGE = "ACTION_MESSAGE";
    private static final String INTENT_EXTRA_MESSAGE = "INTENT_EXTRA_MESSAGE";
    private static final String INTENT_EXTRA_MESSAGE_CAR_ID = "INTENT_EXTRA_MESSAGE_CAR_ID";

    @Override
    public void register(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(this,
                new IntentFilter(ACTION_MESSAGE));
    }

    @Override
    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The filter admits only ACTION_MESSAGE, so no action check is made here; the car id is
        // null if the sender put none in the intent.
        onReceiveMessage(intent.getStringExtra(INTENT_EXTRA_MESSAGE_CAR_ID));
    }

    public static void newMessageReveived(Context context, String carId) {
        Intent intent = new Intent(ACTION_MESSAGE);
        intent.putExtra(INTENT_EXTRA_MESSAGE_CAR_ID, carId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
