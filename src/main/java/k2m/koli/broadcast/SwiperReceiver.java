/*
 * Carries card swiper events across the app process through LocalBroadcastManager. Each static
 * send method broadcasts one of five action strings, and only the data action carries a byte array
 * extra. A registered subclass's onReceive matches the action and calls the matching
 * SwiperCallback method. register subscribes to all five actions at once, and unregister removes
 * this receiver from all of them.
 */
package k2m.koli.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class SwiperReceiver extends BroadcastReceiver implements CustomBroadcastReceiver,
        SwiperCallback {

    public final static String TAG = SwiperReceiver.class.getSimpleName();

    public static final String SWIPER_DISCONNECTED = "SWIPER_DISCONNECTED";
    public static final String SWIPER_CONNECTED = "SWIPER_CONNECTED";
    public static final String SWIPER_CONNECTING = "SWIPER_CONNECTING";
    public static final String SWIPER_SEND_DATA = "SWIPER_SEND_DATA";
    public static final String BLUETOOTH_IS_OFFLINE = "BLUETOOTH_IS_OFFLINE";

    /**
     * Extra key for the card bytes; it is read only together with SWIPER_SEND_DATA.
     */
    public static final String SWIPER_DATA = "SWIPER_DATA";

    public static void sendBluetoothIsOfflineBroadcast(Context ctx) {
        Intent intent = new Intent(BLUETOOTH_IS_OFFLINE);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    public static void sendSwiperIsConnectingBroadcast(Context ctx) {
        Intent intent = new Intent(SWIPER_CONNECTING);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    public static void sendSwiperIsConnectedBroadcast(Context ctx) {
        Intent intent = new Intent(SWIPER_CONNECTED);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    public static void sendSwiperIsDisconnectedBroadcast(Context ctx) {
        Intent intent = new Intent(SWIPER_DISCONNECTED);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    public static void sendSwiperSendDataBroadcast(Context ctx, byte[] data) {
        Intent intent = new Intent(SWIPER_SEND_DATA);
        // A null array here reaches onReceiveCreditCardData as a null data argument.
        intent.putExtra(SWIPER_DATA, data);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        // The extra is read before the action is known; for the actions without data it is null
        // and unused.
        final byte[] data = intent.getByteArrayExtra(SWIPER_DATA);
        // Actions are matched by string equality, and an action not in this chain is ignored.
        if (SWIPER_CONNECTING.equals(action)) {
            onSwiperConnecting();
        } else if (SWIPER_CONNECTED.equals(action)) {
            onSwiperConnected();
        } else if (SWIPER_DISCONNECTED.equals(action)) {
            onSwiperDisconnected();
        } else if (SWIPER_SEND_DATA.equals(action)) {
            onReceiveCreditCardData(data);
        } else if (BLUETOOTH_IS_OFFLINE.equals(action)) {
            onBluetoothIsOffline();
        }
    }

    @Override
    public void register(Context context) {
        // These five actions must match the branches in onReceive; an action left out here would
        // not be delivered to this receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(SWIPER_CONNECTED);
        filter.addAction(SWIPER_DISCONNECTED);
        filter.addAction(SWIPER_SEND_DATA);
        filter.addAction(SWIPER_CONNECTING);
        filter.addAction(BLUETOOTH_IS_OFFLINE);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
}
