/*
 * Stand-in for the ID TECH Bluetooth MSR SDK (vendor library, not served by any registry); not
 * that SDK.
 */
package com.idtech.bluetooth;

/** Events of an IDTechOpenHelper. */
public interface OnReceiveListener {
    void onConnected();

    void onConnecting();

    void onConnectedError(int errorCode, String message);

    void onDisconnected();

    void onReceivedData(int format, byte[] data);

    void onReceivedFailed(int reason);

    void onReceivedSuccess(int outcome);
}
