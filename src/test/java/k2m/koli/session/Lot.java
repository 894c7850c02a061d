package k2m.koli.session;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import k2m.koli.R;
import k2m.koli.support.Host;
import k2m.koli.support.Session;

/** Steps of this package's tests; the locations are those of stubs/server/location.json. */
final class Lot {
    /** Shared Lot: a shared-mode location (base: the Stand-in Garage's areas and employees). */
    static final String SHARED = "555666777";
    /** Queue Lot: a location of its own for the offline queue's test cars (tickets 1, 2, ...). */
    static final String QUEUE = "575757575";
    static final String VALET_PIN = Session.VALET_PIN;
    static final String CASHIER_PIN = Session.CASHIER_PIN;
    /** Max Manager: a valet and a cashier, so clocking in asks for the role. */
    static final String TWO_ROLES_PIN = "4567";
    static final long MAX_ID = 504;

    private Lot() {
    }

    /** The GUID and the PIN typed on their screens; returns the main screen. */
    static FragmentActivity login(String guid, String pin) {
        return (FragmentActivity) Session.mainScreen(guid, pin);
    }

    /** Opens the More menu and taps one of its buttons. */
    static void more(Activity main, int button) {
        Host.tap(main, R.id.moreButton);
        Host.tap(main, button);
    }

    /** The dialog fragment shown under the tag, or null. */
    static DialogFragment dialog(FragmentActivity activity, String tag) {
        DialogFragment d = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return d != null && d.getDialog() != null && d.getDialog().isShowing() ? d : null;
    }

    /**
     * Like Host.waitFor, but the main looper's clock moves on with the time waited, so that what
     * the app posts with a delay (dialogs shown 100 ms later, retries) comes due.
     */
    static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }
}
