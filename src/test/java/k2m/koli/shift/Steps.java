package k2m.koli.shift;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;

import k2m.koli.support.BondedPrinter;
import k2m.koli.support.Host;
import k2m.koli.utils.SharedPreferencesUtils;
import k2m.koli.support.Session;

/** Steps the shift, report and printing tests share; locations are those of stubs/server/location.json. */
final class Steps {
    /** Stand-in Hotel: a hotel location of its own (area 31 "Hotel Front", no cashier). */
    static final String HOTEL = "345678912";
    static final String HOTEL_PIN = "5678";
    static final String HOTEL_PIN_2 = "6789";
    /** Stand-in Arena: an airport location with a special event (area 41 "Arena Gate"). */
    static final String ARENA = "456789123";
    static final String ARENA_PIN = "7890";

    private Steps() {
    }

    /** The GUID screen, then the PIN screen, as a user logs in; returns the main screen. */
    static FragmentActivity login(String guid, String pin) {
        return (FragmentActivity) Session.mainScreen(guid, pin);
    }

    /** Waits until the car list with the ticket has come to the main screen. */
    static void board(Activity main, String ticket) {
        if (!Host.waitFor(() -> k2m.koli.CompanyData.getCarByTicket(ticket) != null, 15_000)) {
            throw new IllegalStateException("no ticket " + ticket + " on the board");
        }
    }

    /** Taps the ticket's tile on the board, then the button with the label on the car panel it opens. */
    static void tapPanelButton(Activity main, String ticket, int label) {
        Host.tapTicket(main, ticket);
        k2m.koli.TicketInfoFragment panel = (k2m.koli.TicketInfoFragment) ((FragmentActivity) main)
                .getSupportFragmentManager().findFragmentByTag(k2m.koli.TicketInfoFragment.TAG);
        android.widget.TextView button = Host.findText(panel.requireView().findViewById(k2m.koli.R.id.llTicketInfoButtons), main.getString(label));
        if (button == null) {
            throw new IllegalStateException("no \"" + main.getString(label) + "\" on the panel of " + ticket);
        }
        button.performClick();
        Host.idle();
    }

    /** Opens the More menu and taps one of its buttons. */
    static void more(Activity main, int button) {
        Host.tap(main, k2m.koli.R.id.moreButton);
        Host.tap(main, button);
    }

    static boolean shown(View view) {
        return view != null && view.isShown();
    }

    /** The activity the app started for a result, started; the request stays with its caller. */
    static Activity nextForResult(long millis) {
        Intent[] started = new Intent[1];
        Host.waitFor(() -> (started[0] = shadowOf(Host.app()).peekNextStartedActivity()) != null, millis);
        return started[0] == null ? null : Host.next(0);
    }

    /**
     * A Bluetooth printer bonded with the phone (the name's prefix picks the model: T9, HHW, Star),
     * ready with paper; returns what the app sends it.
     */
    static ByteArrayOutputStream bondPrinter(String name) throws IOException {
        // Preferences → Printer: on (what the preferences screen stores)
        Host.app().getSharedPreferences(SharedPreferencesUtils.SHARED_PREFERENCES_NAME, android.content.Context.MODE_PRIVATE)
                .edit().putInt(SharedPreferencesUtils.KEY_PRINTER_STATUS, 1).commit();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return BondedPrinter.ready(device);
    }

    /** What the app sent to the printer, byte for byte (its text is ASCII in the printer's GBK). */
    static String text(ByteArrayOutputStream printed) {
        synchronized (printed) {
            return new String(printed.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
        }
    }

    /** The content of the dialog fragment of that class the activity shows, or null. */
    static View dialog(FragmentActivity activity, Class<? extends androidx.fragment.app.DialogFragment> type) {
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) {
                android.app.Dialog d = ((androidx.fragment.app.DialogFragment) f).getDialog();
                return d != null && d.isShowing() ? d.getWindow().getDecorView() : f.getView();
            }
        }
        return null;
    }

    /** Types the PIN on the app's PIN check (ValidatePINActivity) and waits for it to close. */
    static void typePin(Activity pinCheck, String pin) {
        Host.typeOnNumpad(pinCheck, pin);
        Host.waitFor(pinCheck::isFinishing, 5_000);
    }

    /** Lets the main looper's clock run on by the given time (delayed posts fall due). */
    static void later(long millis) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }
}
