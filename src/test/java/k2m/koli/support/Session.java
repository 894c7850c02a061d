package k2m.koli.support;

import android.app.Activity;

/**
 * The start flow as a user runs it: the launcher's GUID screen, the location typed
 * on its keypad, then the PIN on the PIN screen's keypad, up to the main screen. Location and
 * employees are those of the stand-in's data file (stubs/server/location.json).
 */
public final class Session {

    public static final String GUID = "123456789";
    public static final String EXPIRED_GUID = "987654321";
    /** Val Tester, a valet who goes straight into area 11 "Main Entrance". */
    public static final String VALET_PIN = "1234";
    public static final String CASHIER_PIN = "2345";

    private static final long STEP_MILLIS = 20_000;

    private Session() {
    }

    /** The GUID screen with the location typed: returns the PIN screen it opens (or null). */
    public static Activity pinScreen(String guid) {
        Host.boot();
        Activity guidScreen = Host.launch();
        Host.typeOnNumpad(guidScreen, guid);
        return Host.next(STEP_MILLIS);
    }

    /** Logs the employee in through both screens; returns the main screen. */
    public static Activity mainScreen(String pin) {
        return mainScreen(GUID, pin);
    }

    /** Logs the employee in at the location of the GUID; returns the main screen. */
    public static Activity mainScreen(String guid, String pin) {
        Activity pinScreen = pinScreen(guid);
        if (pinScreen == null) {
            throw new IllegalStateException("the GUID screen opened no PIN screen");
        }
        Host.typeOnNumpad(pinScreen, pin);
        Activity main = Host.next(STEP_MILLIS);
        if (main == null) {
            throw new IllegalStateException("the PIN screen opened nothing");
        }
        return main;
    }
}
