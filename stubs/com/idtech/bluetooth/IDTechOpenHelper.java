/*
 * Stand-in for the ID TECH Bluetooth MSR SDK (vendor library, not served by any registry); it is
 * not that SDK and holds only the members BTMagCardSwiper and CardSwiperOld call. No reader ever
 * answers: connect() reports onConnecting() and then onConnectedError(), and isAvailable() stays
 * false. A swipe reaches the app only when a test calls deliverSwipe(...), which hands it to the
 * listener of the helper created last.
 */
package com.idtech.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class IDTechOpenHelper {

    private static final int ERROR_NO_ANSWER = -1;

    private static IDTechOpenHelper current;

    private OnReceiveListener listener;

    public IDTechOpenHelper(Context context) {
        synchronized (IDTechOpenHelper.class) {
            current = this;
        }
    }

    /**
     * Test hook: track data read by the reader, handed to onReceivedData(0, data) of the listener
     * of the helper created last. Returns false when there is no such listener.
     */
    public static boolean deliverSwipe(byte[] data) {
        OnReceiveListener target;
        synchronized (IDTechOpenHelper.class) {
            target = current == null ? null : current.listener;
        }
        if (target == null) {
            return false;
        }
        target.onReceivedData(0, data);
        return true;
    }

    public void setOnReceiveListener(OnReceiveListener listener) {
        this.listener = listener;
    }

    public void connect(BluetoothDevice device) {
        if (listener != null) {
            listener.onConnecting();
            listener.onConnectedError(ERROR_NO_ANSWER, "no reader answered");
        }
    }

    public boolean isAvailable() {
        return false;
    }

    public void close() {
    }

    public void setEncryption(int encryption) {
    }

    public void setMagneticTrack(int track) {
    }
}
