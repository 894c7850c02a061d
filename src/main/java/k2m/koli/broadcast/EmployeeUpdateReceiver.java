/*
 * Base receiver for employee list refresh events sent within the app. The start sender and the
 * finished sender each post a bare action through LocalBroadcastManager and log whether any
 * receiver matched. onReceive maps the action to onEmployeeListUpdatePreExecute or
 * onEmployeeListUpdateSuccess, and subclasses supply those callbacks and call register() and
 * unregister() around the period they need updates.
 */
package k2m.koli.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class EmployeeUpdateReceiver extends BroadcastReceiver implements CustomBroadcastReceiver, EmployeeUpdateCallback {
    private static final String TAG = EmployeeUpdateReceiver.class.getSimpleName();

    private static final String EMPLOYEE_LIST_UPDATED = "EMPLOYEE_LIST_UPDATED";
    private static final String EMPLOYEE_LIST_START_UPDATE = "EMPLOYEE_LIST_START_UPDATE";

    public static void sendEmployeeListUpdatedBroadcast(Context context) {
        Intent intent = new Intent(EMPLOYEE_LIST_UPDATED);
        // sent is false when no receiver is registered for the action at that moment; the
        // broadcast is then dropped rather than queued.
        boolean sent = LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        Log.i(TAG, "sendEmployeeListUpdatedBroadcast, sent: " + sent);
    }

    public static void sendEmployeeListStartUpdateBroadcast(Context context) {
        Intent intent = new Intent(EMPLOYEE_LIST_START_UPDATE);
        boolean sent = LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        Log.i(TAG, "sendEmployeeListStartUpdateBroadcast, sent: " + sent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Unknown actions fall through without any callback.
        if (EMPLOYEE_LIST_UPDATED.equals(action)) {
            onEmployeeListUpdateSuccess();
        } else if (EMPLOYEE_LIST_START_UPDATE.equals(action)) {
            onEmployeeListUpdatePreExecute();
        }
    }

    @Override
    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(EMPLOYEE_LIST_UPDATED);
        filter.addAction(EMPLOYEE_LIST_START_UPDATE);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
}
