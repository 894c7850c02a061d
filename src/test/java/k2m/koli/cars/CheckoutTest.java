package k2m.koli.cars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import k2m.koli.R;
import k2m.koli.support.Host;

/** Checking a car out from its panel (sent through the offline queue as CheckOutWithData). */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    private static View checkoutScreen(Activity main) {
        Fragment checkout = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("checkout");
        assertNotNull(checkout);
        return checkout.requireView();
    }

    /** A car with nothing to pay is checked out: the server has it returned and the board no longer shows it. */
    @Test
    public void checkoutPaidCar() {
        Activity main = Cars.mainScreen();
        Cars.park(main, "2371", 24);
        Cars.tapPanelButton(main, "2371", R.string.checkout);
        View screen = checkoutScreen(main);
        assertNull(Cars.panel(main)); // the pane takes the car panel's place on a phone
        assertTrue(screen.findViewById(R.id.checkout).isEnabled());
        screen.findViewById(R.id.checkout).performClick();
        Host.idle();
        assertTrue(Cars.serverHas("2371", "status", "1"));
        assertTrue(Cars.boardShows(main, "2371", false));
    }

    /**
     * A car with money left can't be checked out (park-to-pay location); a paid car asked for an
     * e-mail receipt with a wrong address isn't checked out either. Both stay parked on the server.
     */
    @Test
    public void unpaidCarAndWrongReceiptAddressAreRefused() {
        Activity main = Cars.mainScreen();
        Cars.park(main, "2372");
        Cars.tapPanelButton(main, "2372", R.string.checkout);
        assertFalse(checkoutScreen(main).findViewById(R.id.checkout).isEnabled());
        checkoutScreen(main).findViewById(R.id.btBack).performClick();
        Host.idle();

        Cars.park(main, "2373", 24);
        Cars.tapPanelButton(main, "2373", R.string.checkout);
        View screen = checkoutScreen(main);
        screen.findViewById(R.id.btEmailReceipt).performClick();
        ((EditText) screen.findViewById(R.id.etEmail)).setText("guest-at-example");
        screen.findViewById(R.id.checkout).performClick();
        Host.idle();
        assertNotNull(Cars.dialog(main, "WrongEmailDialog"));
        Host.waitFor(() -> false, 7000);
        assertEquals("2", Cars.server("2372").get("status"));
        assertEquals("2", Cars.server("2373").get("status"));
    }

    /**
     * Reverse mode in the checkout pane (on a phone the pane is a back-stack entry), the paid part's
     * delete mark, the reason dialog closed unsent: the pane stays open.
     */
    @Test
    public void closedReversalDialogKeepsTheCheckoutPane() {
        Activity main = Cars.mainScreen();
        assertTrue(Host.waitFor(() -> Cars.onBoard("63003") != null && Cars.onBoard("63003").getPaymentList().size() == 1, Cars.STEP));
        Cars.tapPanelButton(main, "2393", R.string.checkout);
        View screen = checkoutScreen(main);
        screen.findViewById(R.id.btReverseTransaction).performClick();
        Host.idle();
        View delete = null;
        for (View row : screen.findViewById(R.id.payments).getTouchables()) {
            delete = row.hasOnClickListeners() ? row : delete;
        }
        assertNotNull(delete);
        delete.performClick();
        Host.idle();
        DialogFragment reason = Cars.dialog(main, "ReversePaymentDialog");
        assertNotNull(reason);
        reason.getDialog().findViewById(R.id.btClose).performClick();
        Host.idle();
        assertNull(Cars.dialog(main, "ReversePaymentDialog"));
        Fragment checkout = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("checkout");
        assertTrue(checkout != null && checkout.isVisible());
    }
}
