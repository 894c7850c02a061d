/*
 * Events a SwiperReceiver subclass handles: card data bytes, the swiper connection states and
 * Bluetooth being off.
 */
package k2m.koli.broadcast;

public interface SwiperCallback {
    void onReceiveCreditCardData(byte[] data);
    void onSwiperConnecting();
    void onSwiperConnected();
    void onSwiperDisconnected();
    void onBluetoothIsOffline();
}
