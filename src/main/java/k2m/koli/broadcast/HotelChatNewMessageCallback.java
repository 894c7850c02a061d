/*
 * Callbacks for a new hotel chat message and for resetting that new-message state.
 */
package k2m.koli.broadcast;

public interface HotelChatNewMessageCallback {

    void onNewHotelMessage();

    void onResetNewMessage();
}
