/*
 * Older singleton wrapper around IDTechOpenHelper for a Bluetooth magnetic reader. The caller
 * registers an OnReceiveListener with setCallback, and that listener receives both the helper's
 * events and the error reports from connect. connect finds the first bonded device whose name
 * starts with "BT MAG" and asks the helper to connect. canceled is only stored here, while
 * connecting is set by connect and otherwise managed by callers.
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

public class CardSwiperOld {

    private static final String TAG = CardSwiperOld.class.getSimpleName();
    public static CardSwiperOld instance;

    private IDTechOpenHelper mIDTechHelper = null;
    boolean connecting = false;
    boolean canceled = false;
    private Context context;
    private OnReceiveListener callback;

    private CardSwiperOld(Context context) {
        this.context = context;

        mIDTechHelper = new IDTechOpenHelper(context.getApplicationContext());
    }

    /**
     * Created on the first call; later calls ignore their context and return the same instance.
     */
    public static CardSwiperOld getInstance(Context context) {
        if (instance == null) instance = new CardSwiperOld(context);

        return instance;
    }

    /**
     * Must be called before connect, because the Bluetooth error paths call callback directly.
     */
    public void setCallback(OnReceiveListener cb) {
        mIDTechHelper.setOnReceiveListener(cb);
        this.callback = cb;
    }

    public boolean isConnected() {
        return mIDTechHelper != null && mIDTechHelper.isAvailable();
    }

    public boolean isConnecting() {
        return connecting;
    }



    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public void setConnecting(boolean connecting) {
        this.connecting = connecting;
    }

    public IDTechOpenHelper getIDTechHelper() {
        return mIDTechHelper;
    }

    public void connect() {
        BluetoothDevice btDevice = null;

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            callback.onConnectedError(CardSwiperError.BLUETOOTH_NOT_EXIST, null);
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            callback.onConnectedError(CardSwiperError.BLUETOOTH_DISABLED, null);
            return;
        }

        // Set only after the adapter checks pass; nothing in this class clears it, so callers
        // reset it with setConnecting.
        connecting = true;

        Log.v(TAG, "connect | Connecting.. please wait...");

        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        Iterator<BluetoothDevice> iterator = pairedDevices.iterator();

        for (int i = 0; i < pairedDevices.size(); i++) {
            BluetoothDevice btDeviceTemp = iterator.next();

            String name = btDeviceTemp.getName();
            if (name != null && name.startsWith("BT MAG")) {
                btDevice = btDeviceTemp;
                break;
            }
        }
        // An existing link returns early, and no callback is sent for it.
        if (mIDTechHelper.isAvailable()) {
            Log.v(TAG, "Device already connected.");
            return;
        } else if (btDevice != null) {
            mIDTechHelper.close();
            mIDTechHelper.connect(btDevice);
            Log.v(TAG, "Device finded: " + btDevice.getAddress());
            Log.v(TAG, "Connect end");
        } else {
            Log.v(TAG, "Device not finded. Show device option.");
            callback.onConnectedError(CardSwiperError.BLUETOOTH_NO_PAIRED_DEVICE, null);
        }
    }

    public void close() {
        mIDTechHelper.close();
    }

    /**
     * Both this setter and setTrack pass the same fixed value straight to the helper.
     */
    public void setEncryption() {
        mIDTechHelper.setEncryption(49);
    }

    public void setTrack() {
        mIDTechHelper.setMagneticTrack(49);
    }

    public void showDeviceOption(Context context) {
    }

}
