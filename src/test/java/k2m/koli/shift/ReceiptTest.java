package k2m.koli.shift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

import k2m.koli.R;
import k2m.koli.SearchServerActivity;
import k2m.koli.dialog.PrintOrSendReceiptDialogFragment;
import k2m.koli.support.Host;

/**
 * J37 the receipt of a checked-out car, e-mailed or printed, from the search of checked-out cars
 * (Stand-in Hotel: 3009 left with a receipt address on record); J36 the checkout receipt print.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptTest {

    /**
     * J37: the receipt dialog offers the address on record; a malformed address is refused, a
     * new one is sent to the server, which then offers it for the car.
     */
    @Test
    public void receiptIsEmailedToANewAddress() {
        FragmentActivity main = Steps.login(Steps.HOTEL, Steps.HOTEL_PIN);
        Steps.board(main, "3001");
        FragmentActivity search = searchReturned(main, "3009");
        View dialog = receiptDialog(search);
        EditText address = dialog.findViewById(R.id.etEmail);
        String onRecord = address.getText().toString();
        assertTrue(onRecord, onRecord.endsWith("@guest.example"));

        address.setText("varga at guest");
        dialog.findViewById(R.id.btEmail).performClick();
        Host.idle();
        assertTrue(dialog.findViewById(R.id.tvInvalidEmail).isShown());
        String fresh = onRecord.startsWith("varga") ? "v.varga@guest.example" : "varga@guest.example";
        address.setText(fresh);
        dialog.findViewById(R.id.btEmail).performClick();
        assertTrue(Host.waitFor(() -> Steps.dialog(search, PrintOrSendReceiptDialogFragment.class) == null, 10_000));

        search.finish();
        FragmentActivity again = searchReturned(main, "3009");
        assertEquals(fresh, ((EditText) receiptDialog(again).findViewById(R.id.etEmail)).getText().toString());
    }

    /** J36 checkout receipt: Print on the receipt dialog prints the receipt with the car's ticket. */
    @Test
    public void receiptIsPrinted() throws Exception {
        ByteArrayOutputStream printer = Steps.bondPrinter("HHW Bell Desk");
        FragmentActivity main = Steps.login(Steps.HOTEL, Steps.HOTEL_PIN);
        Steps.board(main, "3001");
        FragmentActivity search = searchReturned(main, "3009");
        receiptDialog(search).findViewById(R.id.btPrint).performClick();
        assertTrue(Host.waitFor(() -> Steps.text(printer).contains("3009\n")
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

    /** Taps the receipt button of the (only) result and returns the receipt dialog. */
    private static View receiptDialog(FragmentActivity search) {
        View row = Host.findText(search.findViewById(R.id.lvSearch), "3009");
        while (row.findViewById(R.id.btPrintReceipt) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.btPrintReceipt).performClick();
        Host.idle();
        return Steps.dialog(search, PrintOrSendReceiptDialogFragment.class);
    }
}
