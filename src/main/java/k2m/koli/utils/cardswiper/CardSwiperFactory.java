/*
 * Base class for each swiper. It holds the connecting and forceReconnect flags and the callback,
 * which subclasses update and read, and leaves connect, disconnect and isConnected to them.
 */
package k2m.koli.utils.cardswiper;

public abstract class CardSwiperFactory {

    /**
     * Subclasses set this around connection attempts, and CardSwiper.isConnecting reads it.
     */
    protected boolean connecting;
    protected boolean forceReconnect;
    protected CardSwiperType type;
    private CardSwiperCallback callback;

    public abstract void connect();
    public abstract void disconnect();

    public boolean isConnecting() {
        return connecting;
    }

    public abstract boolean isConnected();
    public CardSwiperType getType() {
        return type;
    }

    public void setCallback(CardSwiperCallback callback) {
        this.callback = callback;
    }

    public CardSwiperCallback getCallback() {
        return callback;
    }

    public boolean isForceReconnect() {
        return forceReconnect;
    }

    public void setForceReconnect(boolean forceReconnect) {
        this.forceReconnect = forceReconnect;
    }
}
