/*
 * Base receiver for hotel chat notices inside the app. One sender announces a new message and the
 * other resets the new-message state; both post bare LocalBroadcastManager actions and log the
 * send result. onReceive routes these to onNewHotelMessage and onResetNewMessage, and a subclass
 * hears them only between register() and unregister().
 */
package k2m.koli.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class HotelChatNewMessageReceiver extends BroadcastReceiver implements CustomBroadcastReceiver, HotelChatNewMessageCallback {
    private static final String TAG = HotelChatNewMessageReceiver.class.getSimpleName();

    private static final String NEW_MESSAGE_RECEIVED = "NEW_MESSAGE_RECEIVED";
    private static final String RESET_NEW_MESSAGE = "RESET_NEW_MESSAGE";

    public static void sendHotelChatNewMessageBroadcast(Context context) {
        Intent intent = new Intent(NEW_MESSAGE_RECEIVED);
        boolean sent = LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        Log.i(TAG, "sendHotelChatNewMessageBroadcast, sent: " + sent);
    }

    /**
     * Carries no extras, so receivers get only the action.
     */
    public static void sendHotelChatResetNewMessageBroadcast(Context context) {
        Intent intent = new Intent(RESET_NEW_MESSAGE);
        boolean sent = LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        Log.i(TAG, "sendHotelChatNewMessageBroadcast, sent: " + sent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Each action maps to exactly one callback, and other actions are ignored.
        if (NEW_MESSAGE_RECEIVED.equals(action)) {
            onNewHotelMessage();
        } else if (RESET_NEW_MESSAGE.equals(action)) {
            onResetNewMessage();
        }
    }

    @Override
    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(NEW_MESSAGE_RECEIVED);
        filter.addAction(RESET_NEW_MESSAGE);
        // Both actions go in one filter, so one registration covers both callbacks.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void unregister(Context context) {
        // Removes every filter registered for this receiver.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

}
