package k2m.koli.arrival;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import k2m.koli.R;
import k2m.koli.components.CheckInButton;
import k2m.koli.dialog.NewArrivalDialogFragment;
import k2m.koli.support.Host;

/** The arrival form (NewArrivalDialogFragment) as the user works it. */
final class Arrival {

    private Arrival() {
    }

    /** Taps the main screen's Arrival button; returns the form's window. */
    static View open(FragmentActivity main) {
        // as the user sees the board first: its first car list after the login replaces the cars
        Host.waitFor(() -> !k2m.koli.CompanyData.isAfterLogin(), 15_000);
        Host.tap(main, R.id.buttonAddCar);
        if (!Host.waitFor(() -> form(main) != null, 5_000)) {
            throw new IllegalStateException("the Arrival button opened no arrival form");
        }
        return form(main);
    }

    /** The window of the arrival form that is showing, or null. */
    static View form(FragmentActivity main) {
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(NewArrivalDialogFragment.TAG);
        if (dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing()) {
            return null;
        }
        return dialog.getDialog().getWindow().getDecorView();
    }

    static void type(View form, int field, String text) {
        EditText edit = form.findViewById(field);
        edit.requestFocus();
        edit.setText(text);
        Host.idle();
    }

    /** Taps the button with the id on the form. */
    static void tap(View form, int id) {
        View button = form.findViewById(id);
        if (button == null) {
            throw new IllegalStateException("no view " + form.getResources().getResourceEntryName(id) + " on the form");
        }
        button.performClick();
        Host.idle();
    }

    static void checkIn(View form) {
        View button = first(form, CheckInButton.class);
        if (button == null) {
            throw new IllegalStateException("no check-in button on the arrival form");
        }
        button.performClick();
        Host.idle();
    }

    /** The first view of the type under root, depth first. */
    static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = first(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The dialog fragment with the tag if it is showing, else null. */
    static DialogFragment shown(FragmentActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }
}
