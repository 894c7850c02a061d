package k2m.koli.shift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

import k2m.koli.R;
import k2m.koli.SearchServerActivity;
import k2m.koli.dialog.PrintOrSendReceiptDialogFragment;
import k2m.koli.support.Host;
import k2m.koli.support.Session;

/**
 * The receipt of a checked-out car, e-mailed or printed, from the search of checked-out cars
 * (Pay Lot, a park-to-pay location, where a result with a payment offers it: 2406 left, paid in
 * cash); the checkout receipt print.
 */
@RunWith(RobolectricTestRunner.class)
// text measured as on a device: a tap on a result tells an open row by its height
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiptTest {

    /** The stand-in's park-to-pay location (stubs/server/location.json). */
    static final String PAY_LOT = "242424242";

    /**
     * A malformed address is refused; a new one is sent to the server, which then offers it
     * for the car.
     */
    @Test
    public void receiptIsEmailedToANewAddress() {
        FragmentActivity main = Steps.login(PAY_LOT, Session.VALET_PIN);
        Steps.board(main, "2401");
        FragmentActivity search = searchReturned(main, "2406");
        View dialog = receiptDialog(search);
        EditText address = dialog.findViewById(R.id.etEmail);
        String onRecord = address.getText().toString();

        address.setText("evans at guest");
        dialog.findViewById(R.id.btEmail).performClick();
        Host.idle();
        assertTrue(dialog.findViewById(R.id.tvInvalidEmail).isShown());
        String fresh = onRecord.startsWith("evans") ? "e.evans@guest-house.example" : "evans@guest-house.example";
        address.setText(fresh);
        dialog.findViewById(R.id.btEmail).performClick();
        assertTrue(Host.waitFor(() -> Steps.dialog(search, PrintOrSendReceiptDialogFragment.class) == null, 10_000));

        search.finish();
        FragmentActivity again = searchReturned(main, "2406");
        assertEquals(fresh, ((EditText) receiptDialog(again).findViewById(R.id.etEmail)).getText().toString());
    }

    /** Checkout receipt: Print on the receipt dialog prints the receipt with the car's ticket. */
    @Test
    public void receiptIsPrinted() throws Exception {
        ByteArrayOutputStream printer = Steps.bondPrinter("HHW Bell Desk");
        FragmentActivity main = Steps.login(PAY_LOT, Session.VALET_PIN);
        Steps.board(main, "2401");
        FragmentActivity search = searchReturned(main, "2406");
        receiptDialog(search).findViewById(R.id.btPrint).performClick();
        assertTrue(Host.waitFor(() -> Steps.text(printer).contains("2406\n")
                && Steps.text(printer).contains("PAYMENT RECEIPT\n") && Steps.text(printer).contains("Ticket:"), 20_000));
        String text = Steps.text(printer);
        assertTrue(text, text.contains("PAYMENT RECEIPT\n"));
        assertTrue(text, text.contains("Ticket:"));
        assertNull(search.getSupportFragmentManager().findFragmentByTag("dialogReceiptPrint"));
    }

    /** The search of checked-out cars for the text (as the search dialog starts it), with its results. */
    private static FragmentActivity searchReturned(FragmentActivity main, String text) {
        main.startActivity(new SearchServerActivity.SearchServerActivityIntent(main, text, 1));
        FragmentActivity search = (FragmentActivity) Host.next(5_000);
        assertTrue(Host.waitFor(() -> Host.findText(search.findViewById(R.id.lvSearch), text) != null, 10_000));
        return search;
    }

    /**
     * Opens the (only) result as the user taps it and taps its receipt button, which the opened
     * row shows once it has the car's payments; returns the receipt dialog.
     */
    private static View receiptDialog(FragmentActivity search) {
        ListView list = search.findViewById(R.id.lvSearch);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertTrue(Host.waitFor(() -> {
            Steps.later(50);
            return list.getChildAt(0).findViewById(R.id.btPrintReceipt).isShown();
        }, 10_000));
        list.getChildAt(0).findViewById(R.id.btPrintReceipt).performClick();
        Host.idle();
        return Steps.dialog(search, PrintOrSendReceiptDialogFragment.class);
    }
}
