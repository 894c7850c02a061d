/*
 * Lets any part of the app ask registered listeners to refresh their statistics, within the
 * process through LocalBroadcastManager. The static updateStatistics(Context) sends a bare
 * ACTION_STATISTICS intent. A registered subclass gets it in onReceive and calls its own
 * no-argument updateStatistics.
 */
package k2m.koli.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class StatisticsReceiver extends BroadcastReceiver implements CustomBroadcastReceiver, StatisticsReceiverCallback {

    private static final String TAG = StatisticsReceiver.class.getSimpleName();
    private static final String ACTION_STATISTICS = "ACTION_STATISTICS";
    private static final String INTENT_EXTRA_STATISTICS = "INTENT_EXTRA_STATISTICS";

    @Override
    public void register(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(this,
                new IntentFilter(ACTION_STATISTICS));
    }

    @Override
    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // This calls the callback overload, not the static sender, because it takes no arguments;
        // nothing is read from the intent.
        updateStatistics();
    }

    public static void updateStatistics(Context context) {
        Intent intent = new Intent(ACTION_STATISTICS);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
