/*
 * Static facade over one process-wide swiper: init builds the implementation for the chosen type,
 * and every other call forwards to it. Calls made before init or after purge do nothing and report
 * false, so init must run before connect, setCallback and the rest.
 */
package k2m.koli.utils.cardswiper;

import android.content.Context;

public class CardSwiper {
    private static final CardSwiper ourInstance = new CardSwiper();
    private CardSwiperFactory cardSwiperFactory;
    private CardSwiperType type;

    /**
     * type is stored before the switch, so a type with no matching case keeps the previous
     * implementation while reporting the new type. Calling init again replaces the implementation
     * without disconnecting the old one.
     */
    public static void init(CardSwiperType type, Context context, boolean forceReconnect) {
        getInstance().type = type;
        switch (type) {
            case BTMAG:
                getInstance().cardSwiperFactory = new BTMagCardSwiper(context, forceReconnect);
                break;

            case SHUTTLE:
                getInstance().cardSwiperFactory = new ShuttleCardSwiper(context);
                break;

            case AC_Jack:
                getInstance().cardSwiperFactory = new ACJackCardSwiper(context);
                break;

            case AC_BT:
                getInstance().cardSwiperFactory = new ACBTCardSwiper(context, forceReconnect);
                break;
        }
    }

    public static CardSwiperType getSwiperType() {
        return getInstance().type;
    }

    /**
     * Force-reconnect is turned off first so that the disconnect does not start a new connect from
     * onDisconnected. The implementation is then dropped, so isInitiated returns false.
     */
    public static void purge() {
        setForceReconnect(false);
        disconnect();
        getInstance().cardSwiperFactory = null;
    }

    public static boolean isInitiated() {
        return getInstance().cardSwiperFactory != null;
    }

    public static boolean isConnecting() {
        if(getInstance().cardSwiperFactory == null) return false;
        return getInstance().cardSwiperFactory.isConnecting();
    }

    public static CardSwiper getInstance() {
        return ourInstance;
    }

    private CardSwiper() {

    }

    /**
     * Reaches only the current implementation, so after a new init the callback must be set again.
     */
    public static void setCallback(CardSwiperCallback callback) {
        if(getInstance().cardSwiperFactory == null) return;
        getInstance().cardSwiperFactory.setCallback(callback);
    }

    public static void connect() {
        if(getInstance().cardSwiperFactory == null) return;
        getInstance().cardSwiperFactory.connect();
    }

    public static void disconnect() {
        if(getInstance().cardSwiperFactory == null) return;
        getInstance().cardSwiperFactory.disconnect();
    }

    public static boolean isConnected() {
        if(getInstance().cardSwiperFactory == null) return false;
        return getInstance().cardSwiperFactory.isConnected();
    }

    public static void setForceReconnect(boolean forceReconnect) {
        if(getInstance().cardSwiperFactory == null) return;
        getInstance().cardSwiperFactory.setForceReconnect(forceReconnect);
    }
}
