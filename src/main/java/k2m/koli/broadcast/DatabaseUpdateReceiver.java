/*
 * Base receiver for one database-updated event inside the app. sendDatabaseChangeBroadcast posts
 * the action through LocalBroadcastManager, and each registered subclass gets onDatabaseUpdated on
 * the main thread. The intent carries no extras, so receivers have to reload whatever data they
 * need.
 */
package k2m.koli.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class DatabaseUpdateReceiver extends BroadcastReceiver implements CustomBroadcastReceiver, DatabaseUpdateCallback {
    private static final String TAG = DatabaseUpdateReceiver.class.getSimpleName();

    private static final String ACTION_DATABASE_UPDATED = "ACTION_DATABASE_UPDATED";

    public static void sendDatabaseChangeBroadcast(Context context) {
        Intent intent = new Intent(ACTION_DATABASE_UPDATED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_DATABASE_UPDATED);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void unregister(Context context) {
        // Removes every filter this receiver registered, so one call undoes register().
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_DATABASE_UPDATED.equals(action)) {
            onDatabaseUpdated();
        }
    }

}
