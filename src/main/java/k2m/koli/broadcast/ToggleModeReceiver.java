/*
 * Broadcasts offline mode changes within the app process and delivers them to registered
 * subclasses. sendModeToggledBroadcast puts the offline flag in the intent and logs it. onReceive
 * reads the flag back and passes it to onModeChanged. Subclasses must register to receive these
 * changes and unregister when done.
 */
package k2m.koli.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class ToggleModeReceiver extends BroadcastReceiver implements CustomBroadcastReceiver,
        ToggleModeCallback {

    private static final String TAG = ToggleModeReceiver.class.getSimpleName();
    private static final String ACTION_MODE_CHANGED = "ACTION_MODE_CHANGED";
    private static final String INTENT_EXTRA_MODE = "INTENT_EXTRA_MODE";

    @Override
    public void register(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(this,
                new IntentFilter(ACTION_MODE_CHANGED));
    }

    @Override
    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_MODE_CHANGED.equals(action)) {
            // If the flag extra is missing, the mode is reported as not offline, since the default
            // is false.
            onModeChanged(intent.getBooleanExtra(INTENT_EXTRA_MODE, false));
        }
    }

    public static void sendModeToggledBroadcast(Context ctx, boolean isOffline) {
        Intent intent = new Intent(ACTION_MODE_CHANGED);
        intent.putExtra(INTENT_EXTRA_MODE, isOffline);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
        Log.i(TAG, "sendModeToggledBroadcast, offline: " + isOffline);
    }
}
