/*
 * Drives a new arrival on the main screen and checks that an additional service sold there carries
 * the price picked from its price list. The test fills the arrival form, swipes the Detailing
 * switch on, and taps the price field, which opens the price chooser. Picking 50.00 there sends a
 * result back to the main screen, which writes it into the field. After saving, the test waits for
 * the car to reach the car list and checks service 62 and the amount the car owes.
 */
package k2m.koli.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.components.SeekBarAsSwitch;
import k2m.koli.dialog.NewArrivalDialogFragment;
import k2m.koli.dialog.ServiceChoosePrice;
import k2m.koli.model.ModelAdditionalService;
import k2m.koli.support.Host;
import k2m.koli.utils.PriceUtils;

/** An additional service sold at arrival, its price chosen from the service's price list. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /** Arrival -> Detailing on -> price field -> "Large" 50.00 -> save: the car owes parking plus 50.00. */
    @Test
    public void serviceSoldAtArrivalWithChosenPrice() {
        MainScreenActivity main = Pay.mainScreen();
        // as the user sees the board first: its first car list after the login replaces the cars
        Host.waitFor(() -> !k2m.koli.CompanyData.isAfterLogin(), 15_000);
        Host.tap(main, R.id.buttonAddCar);
        // The form may not be up at once after the tap, and form() yields null until its dialog is
        // showing.
        assertTrue(Host.waitFor(() -> form(main) != null, 5_000));
        View form = form(main);
        ((EditText) form.findViewById(R.id.ticketEditText)).setText("2411");
        ((EditText) form.findViewById(R.id.etCarPlate)).setText("PY 2411");

        // The label's parent is taken as the row that also holds the service's switch.
        View row = (View) Host.findText(form, "Detailing:").getParent();
        SeekBarAsSwitch on = first(row, SeekBarAsSwitch.class);
        // Ends one pixel inside the switch's width so the last touch still falls on the view.
        swipe(on, on.getWidth() - 1);
        assertTrue(on.isChecked());
        EditText price = form.findViewWithTag(201);
        assertEquals(View.VISIBLE, ((View) price.getParent()).getVisibility());
        long t = android.os.SystemClock.uptimeMillis();
        // Only an ACTION_UP at (5,5) is sent, with no DOWN before it, and the chooser is expected
        // to open from that alone.
        price.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        Host.idle();

        Activity chooser = Host.next(5_000);
        assertTrue(chooser instanceof ServiceChoosePrice);
        // Prices are in cents: 5000 is the "Large" 50.00 entry, matched by its displayed text.
        Pay.tapText(Pay.root(chooser), PriceUtils.INSTANCE.priceToDisplay(5000));
        assertTrue(chooser.isFinishing());
        // The finishing chooser's result reaches the main screen only when passed on here, and
        // only then is the field filled.
        Host.returnResult(chooser, main);
        assertEquals(PriceUtils.INSTANCE.priceToInputViewNoCurrency(5000), price.getText().toString());

        form.findViewById(R.id.savePaperButton).performClick();
        Host.idle();
        // Waits until the ticket's car is in the list with a positive id.
        assertTrue(Host.waitFor(() -> {
            CarData car = CompanyData.getCarByTicket("2411");
            return car != null && car.getIdAsInt() > 0;
        }, 15_000));
        CarData car = CompanyData.getCarByTicket("2411");
        ModelAdditionalService detailing = ModelAdditionalService.Companion.getById(car.getAdditionalServices(), 62);
        assertTrue(detailing.getStatus() > 0);
        assertEquals(5000, detailing.getPrice());
        // The 1000 the car owes for parking plus the 5000 service makes 6000.
        assertEquals(1000 + 5000, car.getAmountLeft());
    }

    private static View form(FragmentActivity main) {
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(NewArrivalDialogFragment.TAG);
        return dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing()
                ? null : dialog.getDialog().getWindow().getDecorView();
    }

    /** A finger put on the switch and drawn to x. */
    private static void swipe(View view, float x) {
        long t = android.os.SystemClock.uptimeMillis();
        // The touch moves along the vertical middle: down at x 1, through x/2, then to x, 50 ms
        // apart.
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, y, 0));
        Host.idle();
    }

    /**
     * Depth-first search that returns root itself when it matches, or null when no view under root
     * does.
     */
    private static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
