/*
 * Robolectric test of printing at cashier logout. It bonds a printer whose received bytes collect
 * in a stream, opens the main screen with the cashier PIN, and taps clock-out. In the logout
 * dialog it taps "yes and print", then picks the small printer type in the printer-type dialog. It
 * passes once the stream holds the cashier's name line and the location line.
 */
package k2m.koli.shift;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

import k2m.koli.R;
import k2m.koli.dialog.CashierLogoutDialogFragment;
import k2m.koli.dialog.ChooseStarPrinterTypeDialogFragment;
import k2m.koli.support.Host;
import k2m.koli.support.Session;

/** Cashier ticket on a Star printer (Stand-in Garage's cashier). */
@RunWith(RobolectricTestRunner.class)
public class CashierPrintTest {

    /**
     * The cashier's "Yes and print" at logout asks which Star printer is paired the first
     * time, then prints the cashier ticket through the Star command builder.
     */
    @Test
    public void cashierTicketPrintsOnAStarPrinter() throws Exception {
        // The printer must be bonded before login so the print goes to this stream.
        ByteArrayOutputStream printer = Steps.bondPrinter("Star mPOP");
        FragmentActivity main = (FragmentActivity) Session.mainScreen(Session.CASHIER_PIN);
        Host.tap(main, R.id.clockOutButton);
        String yesAndPrint = main.getString(R.string.yes_and_print);
        // Steps.later(100) inside the condition advances delayed work between polls, because the
        // logout dialog and its button appear asynchronously; polling stops after 10 seconds.
        assertTrue(Host.waitFor(() -> {
            Steps.later(100);
            return Steps.dialog(main, CashierLogoutDialogFragment.class) != null
                    && Host.findText(Steps.dialog(main, CashierLogoutDialogFragment.class), yesAndPrint) != null;
        }, 10_000));
        // The dialog is looked up again rather than reused from the wait, and its button is found
        // by its label text.
        Host.findText(Steps.dialog(main, CashierLogoutDialogFragment.class), yesAndPrint).performClick();
        Host.idle();

        // The printer-type dialog has to be open at this point.
        assertNotNull(Steps.dialog(main, ChooseStarPrinterTypeDialogFragment.class));
        Steps.dialog(main, ChooseStarPrinterTypeDialogFragment.class).findViewById(R.id.llSmallStar).performClick();
        // The output arrives over time, so this polls for up to 20 seconds; the trailing "\n" in
        // each check means each line must be complete.
        assertTrue(Host.waitFor(() -> Steps.text(printer).contains("Cass Cashier\n")
                && Steps.text(printer).contains("Stand-in Garage\n"), 20_000));
    }
}
