/*
 * Stand-in for the ID TECH UniMag SDK (vendor library, not served by any registry); it is not
 * that SDK and holds only the members ShuttleCardSwiper calls. No reader is ever found in the
 * audio jack, so it never connects or calls back by itself; startSwipeCard() answers false. A
 * swipe reaches the app only when a test calls deliverSwipe(...), which hands it to the callback
 * of the reader that is listening (registerListen() called, not yet released).
 */
package IDTech.MSR.uniMag;

import android.content.Context;

public class uniMagReader {

    public enum ReaderType { SHUTTLE }

    private static uniMagReader listening;

    private final uniMagReaderMsg callback;

    public uniMagReader(uniMagReaderMsg callback, Context context, ReaderType type) {
        this.callback = callback;
    }

    /**
     * Test hook: card data read by the listening reader, handed to its onReceiveMsgCardData.
     * Returns false when no reader is listening.
     */
    public static boolean deliverSwipe(byte[] cardData) {
        uniMagReader reader;
        synchronized (uniMagReader.class) {
            reader = listening;
        }
        if (reader == null) {
            return false;
        }
        reader.callback.onReceiveMsgCardData((byte) 0, cardData);
        return true;
    }

    public void registerListen() {
        synchronized (uniMagReader.class) {
            listening = this;
        }
    }

    public void unregisterListen() {
        synchronized (uniMagReader.class) {
            if (listening == this) {
                listening = null;
            }
        }
    }

    public void release() {
        unregisterListen();
    }

    public void setVerboseLoggingEnable(boolean enable) {
    }

    public void setXMLFileNameWithPath(String path) {
    }

    public void loadingConfigurationXMLFile(boolean update) {
    }

    public void setSDKToolProxy(Object proxy) {
    }

    /** false: no reader is connected. */
    public boolean startSwipeCard() {
        return false;
    }

    public void stopSwipeCard() {
    }
}
