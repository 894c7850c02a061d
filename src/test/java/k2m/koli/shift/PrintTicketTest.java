package k2m.koli.shift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

import k2m.koli.CompanyData;
import k2m.koli.R;
import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.support.Host;

/** Printing on the Bluetooth printer from the car panel: claim ticket and payment receipt (Stand-in Hotel's lines). */
@RunWith(RobolectricTestRunner.class)
public class PrintTicketTest {

    /** Print ticket on the car panel prints the location's ticket lines with the car's ticket. */
    @Test
    public void carPanelPrintsTheClaimTicket() throws Exception {
        ByteArrayOutputStream printer = Steps.bondPrinter("HHW Bell Desk");
        FragmentActivity main = Steps.login(Steps.HOTEL, Steps.HOTEL_PIN);
        Steps.tapPanelButton(main, "3003", R.string.ticket_info_print_ticket);
        // the ticket goes out line by line: waits for all of it
        assertTrue(Host.waitFor(() -> Steps.text(printer).contains("Ticket 3003\n")
                && Steps.text(printer).contains("Stand-in Hotel\n"), 20_000));
    }

    /** Print receipt on the car panel prints the location's receipt lines with the car's payment. */
    @Test
    public void carPanelPrintsThePaymentReceipt() throws Exception {
        ByteArrayOutputStream printer = Steps.bondPrinter("HHW Bell Desk");
        FragmentActivity main = Steps.login(Steps.HOTEL, Steps.HOTEL_PIN);
        Steps.board(main, "3004");
        // the board reads the car's payments after the car itself
        assertTrue(Host.waitFor(() -> CompanyData.getCarByTicket("3004").getPaymentList() != null
                && !CompanyData.getCarByTicket("3004").getPaymentList().isEmpty(), 15_000));
        Steps.tapPanelButton(main, "3004", R.string.ticket_info_print_receipt);
        assertTrue(Host.waitFor(() -> Steps.text(printer).contains("Ticket 3004\n")
                && Steps.text(printer).contains("15.00"), 20_000));
        String text = Steps.text(printer);
        assertTrue(text, text.contains("Payment receipt\n"));
        assertTrue(text, text.contains("Cash") && text.contains("15.00"));
    }

    /**
     * Error path: with no printer paired the ticket fails after the wait for a connection,
     * with Retry offered; Retry once a printer is paired prints it.
     */
    @Test
    public void failedTicketPrintsOnRetry() throws Exception {
        // Bluetooth on and printing enabled, no printer paired
        ByteArrayOutputStream printer = Steps.bondPrinter("HHW Bell Desk");
        org.robolectric.Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter())
                .setBondedDevices(java.util.Collections.emptySet());
        FragmentActivity main = Steps.login(Steps.HOTEL, Steps.HOTEL_PIN);
        Steps.tapPanelButton(main, "3001", R.string.ticket_info_print_ticket);
        String retry = main.getString(R.string.retry);
        assertTrue(Host.waitFor(() -> {
            Steps.later(100);
            View failed = Steps.dialog(main, CustomDialogFragment.class);
            return failed != null && Host.findText(failed, retry) != null;
        }, 20_000));
        assertEquals(0, printer.size());

        ByteArrayOutputStream paired = Steps.bondPrinter("HHW Bell Desk");
        Host.findText(Steps.dialog(main, CustomDialogFragment.class), retry).performClick();
        assertTrue(Host.waitFor(() -> Steps.text(paired).contains("Ticket 3001\n"), 20_000));
    }
}
