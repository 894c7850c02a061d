package k2m.koli.payment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.support.Host;
import k2m.koli.support.Session;

/** Steps of the payment tests, as the cashier takes them on the main screen. */
final class Pay {

    /** The stand-in's park-to-pay location (stubs/server/location.json, "Pay Lot"). */
    static final String GUID = "242424242";

    private Pay() {
    }

    /** Val Tester logged in at the Pay Lot through the GUID and PIN screens: the main screen. */
    static MainScreenActivity mainScreen() {
        Activity main = Session.mainScreen(GUID, Session.VALET_PIN);
        if (!(main instanceof MainScreenActivity)) {
            throw new IllegalStateException("no main screen after the PIN");
        }
        return (MainScreenActivity) main;
    }

    /**
     * Val Tester logged in at the Pay Lot (CompanyData as the login sets it); the main screen the
     * PIN screen then asks for is not started, so no car list runs.
     */
    static void login() {
        Activity pin = Session.pinScreen(GUID);
        Host.typeOnNumpad(pin, Session.VALET_PIN);
        if (!Host.waitFor(() -> shadowOf(Host.app()).peekNextStartedActivity() != null, 20_000)) {
            throw new IllegalStateException("no login");
        }
    }

    /** The car of the board with the ticket, once the car list has it. */
    static CarData car(String ticket) {
        Host.waitFor(() -> find(ticket) != null, 15_000);
        return find(ticket);
    }

    private static CarData find(String ticket) {
        if (CompanyData.getInstance().carsRequestedArray == null) {
            return null;
        }
        for (CarData car : CompanyData.getInstance().carsRequestedArray) {
            if (ticket.equals(car.getTicketNo())) {
                return car;
            }
        }
        return null;
    }

    /** Taps the button with the text under root. */
    static void tapText(View root, String text) {
        TextView view = Host.findText(root, text);
        if (view == null) {
            throw new IllegalStateException("no \"" + text + "\" on screen");
        }
        view.performClick();
        Host.idle();
    }

    /** Taps the car panel's button with the label. */
    static void tapPanel(MainScreenActivity main, int label) {
        tapText(main.findViewById(R.id.llTicketInfoButtons), main.getString(label));
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Lets the app's delayed main-thread work (posted for later) run, as that much time passing would. */
    static void later(long millis) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Waits (letting delayed work run) until a shown dialog of the activity shows the text. */
    static boolean waitForDialog(FragmentActivity activity, String text, long millis) {
        return Host.waitFor(() -> {
            later(200);
            return Host.dialogWith(activity, text) != null;
        }, millis);
    }

    /** Taps the button with the text in whichever shown dialog has it. */
    static void tapInDialogs(FragmentActivity activity, String text) {
        androidx.fragment.app.DialogFragment dialog = Host.dialogWith(activity, text);
        if (dialog == null) {
            throw new IllegalStateException("no dialog with \"" + text + "\"");
        }
        tapText(dialog.getDialog().getWindow().getDecorView(), text);
    }

    /** The view with the id in a shown dialog. */
    @SuppressWarnings("unchecked")
    static <T extends View> T dialogView(FragmentActivity activity, int id) {
        for (androidx.fragment.app.DialogFragment dialog : dialogs(activity)) {
            View view = dialog.getDialog().getWindow().getDecorView().findViewById(id);
            if (view != null) {
                return (T) view;
            }
        }
        throw new IllegalStateException("no dialog view " + activity.getResources().getResourceEntryName(id));
    }

    static void tapDialogView(FragmentActivity activity, int id) {
        dialogView(activity, id).performClick();
        Host.idle();
    }

    /** Types the keys into the field as the phone's keyboard does, one character at a time. */
    static void typeKeys(android.widget.EditText field, String keys) {
        field.requestFocus();
        for (char c : keys.toCharArray()) {
            field.getText().append(c);
            Host.idle();
        }
    }

    /** Closes every shown dialog (as Back would). */
    static void dismissDialogs(FragmentActivity activity) {
        for (androidx.fragment.app.DialogFragment dialog : dialogs(activity)) {
            dialog.dismiss();
        }
        Host.idle();
    }

    private static List<androidx.fragment.app.DialogFragment> dialogs(FragmentActivity activity) {
        Host.idle();
        List<androidx.fragment.app.DialogFragment> shown = new ArrayList<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof androidx.fragment.app.DialogFragment
                    && ((androidx.fragment.app.DialogFragment) fragment).getDialog() != null
                    && ((androidx.fragment.app.DialogFragment) fragment).getDialog().isShowing()) {
                shown.add((androidx.fragment.app.DialogFragment) fragment);
            }
        }
        return shown;
    }

    /** A finger stroke across the view (a signature on a signature pad). */
    static void sign(View pad) {
        long t = android.os.SystemClock.uptimeMillis();
        float w = Math.max(pad.getWidth(), 100), h = Math.max(pad.getHeight(), 60);
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.1f, h * 0.5f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, w * 0.4f, h * 0.2f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, w * 0.7f, h * 0.8f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, w * 0.9f, h * 0.4f, 0));
        Host.idle();
    }
}
