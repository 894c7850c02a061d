/*
 * Events a swiper sends; the data payload is a track model or raw bytes.
 */
package k2m.koli.utils.cardswiper;

public interface CardSwiperCallback {
    void onSwiperConnected();
    void onSwiperDisconnected();
    void onReadyToSwipe();
    void onReceivedData(Object dataReceived);
    void onFailedSwipe();
}
