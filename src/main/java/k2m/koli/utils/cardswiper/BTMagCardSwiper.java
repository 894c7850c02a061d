/*
 * Connects to a paired Bluetooth magnetic reader through IDTechOpenHelper and forwards raw track
 * bytes to the callback. connect picks the first bonded device whose name starts with "BT MAG" and
 * asks the helper to connect. The helper then reports through onConnecting, onConnected,
 * onConnectedError and onDisconnected, which keep the connected and connecting flags in step and
 * notify the callback. When forceReconnect is set, a disconnect starts a new connect.
 */
package k2m.koli.utils.cardswiper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.idtech.bluetooth.IDTechOpenHelper;
import com.idtech.bluetooth.OnReceiveListener;

import java.util.Iterator;
import java.util.Set;

public class BTMagCardSwiper extends CardSwiperFactory implements OnReceiveListener {

    public static final String TAG = BTMagCardSwiper.class.getSimpleName();
    private IDTechOpenHelper mIDTechHelper = null;
    /**
     * Set by onConnected; isConnected also requires the helper to report that it is available.
     */
    private boolean connected = false;

    protected BTMagCardSwiper(Context context, boolean forceReconnect) {
        this.forceReconnect = forceReconnect;

        mIDTechHelper = new IDTechOpenHelper(context.getApplicationContext());
        mIDTechHelper.setOnReceiveListener(this);
        type = CardSwiperType.BTMAG;
    }

    @Override
    public void connect() {
        if(isConnected()) return;
        connected = false;
        connecting = true;

        BluetoothDevice btDevice = null;

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            // Every failure goes through onConnectedError, which clears connecting and sends
            // onSwiperDisconnected; the error code itself is not passed on to the callback.
            onConnectedError(CardSwiperError.BLUETOOTH_NOT_EXIST, null);
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            onConnectedError(CardSwiperError.BLUETOOTH_DISABLED, null);
            return;
        }

        Log.v(TAG, "connect | Connecting.. please wait...");

        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        Iterator<BluetoothDevice> iterator = pairedDevices.iterator();

        // The first bonded device whose name starts with "BT MAG" is used, and devices with no
        // name are skipped.
        for (int i = 0; i < pairedDevices.size(); i++) {
            BluetoothDevice btDeviceTemp = iterator.next();

            String name = btDeviceTemp.getName();
            if (name != null && name.startsWith("BT MAG")) {
                btDevice = btDeviceTemp;
                break;
            }
        }
        // If the helper already has a link, the flags are set but onSwiperConnected and
        // onReadyToSwipe are not sent.
        if (mIDTechHelper.isAvailable()) {
            connected = true;
            connecting = false;
            Log.v(TAG, "Device already connected.");
        } else if (btDevice != null) {
            // Closing first drops any existing link before connecting; the result arrives later
            // through onConnected or onConnectedError.
            mIDTechHelper.close();
            mIDTechHelper.connect(btDevice);
            Log.v(TAG, "Device found: " + btDevice.getAddress());
            Log.v(TAG, "Connect end");
        } else {
            Log.v(TAG, "Device not found. Show device option.");
            onConnectedError(CardSwiperError.BLUETOOTH_NO_PAIRED_DEVICE, null);
        }
    }

    @Override
    public void disconnect() {
        connected = false;
        connecting = false;

        Log.v(TAG, "onDisconnect");
        mIDTechHelper.close();
    }

    @Override
    public boolean isConnected() {
        return mIDTechHelper != null && mIDTechHelper.isAvailable() && connected;
    }

    @Override
    public void onConnected() {
        connected = true;
        connecting = false;

        if(getCallback() != null) {
            getCallback().onSwiperConnected();
            getCallback().onReadyToSwipe();

        }
    }

    @Override
    public void onConnecting() {
        connected = false;
        connecting = true;
    }

    @Override
    public void onConnectedError(int errorCode, String message) {
        connected = false;
        connecting = false;

        if(getCallback() != null)
            getCallback().onSwiperDisconnected();
    }

    @Override
    public void onDisconnected() {
        connected = false;
        connecting = false;

        if(getCallback() != null)
            getCallback().onSwiperDisconnected();

        // forceReconnect makes any drop start a new connect; CardSwiper.purge turns it off before
        // disconnecting.
        if(forceReconnect) {
           connect();
        }
    }

    @Override
    public void onReceivedData(int format, byte[] track) {
        // Packets of 5 bytes or fewer are dropped. For example, a 3-byte reply never reaches the
        // callback, while a 40-byte track does, passed on as the raw byte array with format
        // ignored.
        if (track.length > 5) {
            if(getCallback() != null)
                getCallback().onReceivedData(track);
        }
    }

    @Override
    public void onReceivedFailed(int reason) {
    }

    @Override
    public void onReceivedSuccess(int dataOutcome) {
    }
}
