/*
 * Integer codes for swiper setting types and for Bluetooth connection failures.
 */
package k2m.koli.utils.cardswiper;

public class CardSwiperError {
    public static final int TYPE_OF_DEFAULT = 11;
    public static final int TYPE_OF_ENCRYPTION = 10;
    public static final int TYPE_OF_TRACK2 = 9;
    public static final int TYPE_OF_KEY_MANAGEMENT = 8;
    public static final int TYPE_OF_TERMINATOR = 7;
    public static final int TYPE_OF_DECODING = 6;
    public static final int TYPE_OF_MSR_READING_ENABLE = 5;
    public static final int TYPE_OF_MSR_READING_DISABLE = 4;
    public static final int TYPE_OF_TRACK_SEPARATOR = 3;
    public static final int TYPE_OF_TRACK_SELECTION = 2;
    public static final int TYPE_OF_PREFIX = 1;
    public static final int TYPE_OF_SUFFIX = 0;
    public static final int TYPE_OF_POSTAMBLE = 12;
    public static final int TYPE_OF_PREAMBLE = 13;

    /**
     * Passed to onConnectedError when there is no adapter, Bluetooth is off, or no paired "BT MAG"
     * device is found.
     */
    public static final int BLUETOOTH_NO_PAIRED_DEVICE = 22;
    public static final int BLUETOOTH_DISABLED = 21;
    public static final int BLUETOOTH_NOT_EXIST = 20;
}
