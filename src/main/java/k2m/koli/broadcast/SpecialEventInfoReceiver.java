/*
 * Signals inside the app process that special event info has changed; the signal carries no data.
 * sendSpecialEventInfoUpdate broadcasts it through LocalBroadcastManager, and every registered
 * subclass then gets onSpecialEventInfoUpdate. Subclasses call register to start listening and
 * unregister to stop.
 */
package k2m.koli.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class SpecialEventInfoReceiver extends BroadcastReceiver
        implements CustomBroadcastReceiver, SpecialEventInfoUpdateCallback {

    private static final String TAG = SpecialEventInfoReceiver.class.getSimpleName();
    private static final String ACTION_SPECIAL_EVENT_INFO_UPDATE = "ACTION_SPECIAL_EVENT_INFO_UPDATE";
    private static final String INTENT_EXTRA_MODE = "INTENT_EXTRA_MODE";

    public static void sendSpecialEventInfoUpdate(Context ctx) {
        Intent intent = new Intent(ACTION_SPECIAL_EVENT_INFO_UPDATE);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    @Override
    public void register(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(this,
                new IntentFilter(ACTION_SPECIAL_EVENT_INFO_UPDATE));
    }

    @Override
    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        // The action is checked again even though the filter admits only this one, so any other
        // intent passed to onReceive is ignored.
        if (ACTION_SPECIAL_EVENT_INFO_UPDATE.equals(action)) {
            onSpecialEventInfoUpdate();
        }
    }
}
