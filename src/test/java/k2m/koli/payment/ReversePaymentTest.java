package k2m.koli.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import k2m.koli.MainScreenActivity;
import k2m.koli.MarkAsPaidActivity;
import k2m.koli.MarkAsPaidWithPaymentActivity;
import k2m.koli.R;
import k2m.koli.ReverseCarPaymentActivity;
import k2m.koli.ReversePaymentAfterCheckoutActivity;
import k2m.koli.SearchServerActivity;
import k2m.koli.dialog.SearchDialogFragment;
import k2m.koli.support.Host;

/** Reversing payments, of a car already checked out (found with the server search) and of a parked car. */
@RunWith(RobolectricTestRunner.class)
public class ReversePaymentTest {

    /**
     * Search the returned car -> reverse -> the payment can be reversed only with a reason; once
     * reversed, the server no longer lists it.
     */
    @Test
    public void paymentOfReturnedCarIsReversedWithAReason() {
        MainScreenActivity main = Pay.mainScreen();
        Activity results = searchReturned(main, "2406");
        View row = rowOf(results, "2406");
        row.findViewById(R.id.btReverseTransaction).performClick();
        Host.idle();
        Activity afterCheckout = Host.next(5_000);
        assertTrue(afterCheckout instanceof ReversePaymentAfterCheckoutActivity);

        Host.tap(afterCheckout, R.id.btReverseTransaction);
        Activity reverse = Host.next(5_000);
        assertTrue(reverse instanceof ReverseCarPaymentActivity);
        LinearLayout transactions = reverse.findViewById(R.id.llTransaction);
        assertTrue(Host.waitFor(() -> transactions.getChildCount() == 1, 10_000));
        View payment = transactions.getChildAt(0);
        assertTrue(((android.widget.TextView) payment).getText().toString().contains("Cash"));
        assertFalse(payment.isEnabled());
        ((EditText) reverse.findViewById(R.id.etMessage)).setText("Charged twice");
        assertTrue(payment.isEnabled());
        payment.performClick();
        assertTrue(Host.waitFor(reverse::isFinishing, 10_000));

        // Opened again, the screen finds no payment left to reverse.
        Host.tap(afterCheckout, R.id.btReverseTransaction);
        Activity again = Host.next(5_000);
        assertTrue(Host.waitFor(() -> again.findViewById(R.id.llLoading).getVisibility() == View.GONE, 10_000));
        assertEquals(View.GONE, again.findViewById(R.id.llContent).getVisibility());
    }

    /**
     * On the payment screen of a parked car: reverse -> the payment's delete mark -> reason ->
     * done; the server drops the payment and the car owes its whole price again.
     */
    @Test
    public void partPaymentOfParkedCarIsReversedOnThePaymentScreen() {
        MainScreenActivity main = Pay.mainScreen();
        assertTrue(Host.waitFor(() -> Pay.car("2405").getPaymentList().size() == 1, 15_000));
        assertEquals(1000, Pay.car("2405").getAmountLeft());
        Host.tapTicket(main, "2405");
        Pay.tapPanel(main, R.string.header_payment);
        FragmentActivity choose = (FragmentActivity) Host.next(5_000);
        assertTrue(choose instanceof MarkAsPaidWithPaymentActivity);

        Host.tap(choose, R.id.btReverseTransaction);
        View delete = clickable(choose.findViewById(R.id.payments));
        assertNotNull(delete);
        delete.performClick();
        Pay.later(100);
        EditText reason = Pay.dialogView(choose, R.id.etMessage);
        View send = Pay.dialogView(choose, R.id.done);
        assertFalse(send.isEnabled());
        reason.setText("Wrong car");
        send.performClick();
        Host.idle();
        Host.tap(choose, R.id.btReverseTransaction);

        assertTrue(Host.waitFor(() -> Pay.car("2405").getPaymentList().isEmpty(), 30_000));
        assertEquals(2000, Pay.car("2405").getAmountLeft());
    }

    /**
     * On the payment screen of a parked car: reverse -> the payment's delete mark -> the reason
     * dialog closed unsent -> done -> Cash: only what the car still owes is offered.
     */
    @Test
    public void closedReversalDialogLeavesTheAmountOwed() {
        MainScreenActivity main = Pay.mainScreen();
        assertTrue(Host.waitFor(() -> Pay.car("2409").getPaymentList().size() == 1, 15_000));
        assertEquals(1000, Pay.car("2409").getAmountLeft());
        Host.tapTicket(main, "2409");
        Pay.tapPanel(main, R.string.header_payment);
        FragmentActivity choose = (FragmentActivity) Host.next(5_000);
        assertTrue(choose instanceof MarkAsPaidWithPaymentActivity);

        Host.tap(choose, R.id.btReverseTransaction);
        clickable(choose.findViewById(R.id.payments)).performClick();
        Pay.later(100);
        Pay.tapDialogView(choose, R.id.btClose);
        Host.tap(choose, R.id.btReverseTransaction);
        Pay.tapText(choose.findViewById(R.id.llButtons), "Cash");
        Activity pay = Host.next(5_000);
        assertTrue(pay instanceof MarkAsPaidActivity);
        assertEquals("10.00", ((EditText) pay.findViewById(R.id.etMarkAsPaidAmount)).getText().toString());
    }

    /** The first view under root (depth first) that reacts to a tap. */
    private static View clickable(View root) {
        if (root.hasOnClickListeners()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = clickable(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The returned cars the server search finds for the ticket typed on the search panel's keypad. */
    private static Activity searchReturned(FragmentActivity main, String ticket) {
        Host.tap(main, R.id.searchBtn);
        SearchDialogFragment search = (SearchDialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(SearchDialogFragment.TAG);
        View panel = search.getDialog().getWindow().getDecorView();
        Host.typeOnNumpad(panel, ticket);
        ViewGroup rows = panel.findViewById(R.id.llSearchButtons);
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup buttons = (ViewGroup) rows.getChildAt(r);
            for (int i = 0; i < buttons.getChildCount(); i++) {
                if (buttons.getChildAt(i) instanceof ImageButton) {
                    buttons.getChildAt(i).performClick();
                    Activity results = Host.next(5_000);
                    assertTrue(results instanceof SearchServerActivity);
                    return results;
                }
            }
        }
        throw new IllegalStateException("no server search on the panel");
    }

    /** The result row showing the ticket. */
    private static View rowOf(Activity results, String ticket) {
        View list = Pay.root(results);
        assertTrue(Host.waitFor(() -> Host.findText(list, ticket) != null, 10_000));
        View view = Host.findText(list, ticket);
        while (view.findViewById(R.id.btReverseTransaction) == null) {
            view = (View) view.getParent();
        }
        assertNotNull(view);
        return view;
    }
}
