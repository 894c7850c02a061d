/*
 * Logs in at the Pay Lot, checks that car 2403's only payment is a pre-authorisation, then goes
 * Pay, finish pre-auth, charge the card, and waits until the server turns it into a 20.00 payment.
 * The stub server's approval flag is shared with the other payment tests, so it is set to approve
 * here and reset to decline after each test.
 */
package k2m.koli.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import k2m.koli.CommitPreAuthPaymentActivity;
import k2m.koli.FinishPreAuthPaymentActivity;
import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.support.Host;
import server.valet.StubServer;

/** A car whose card was pre-authorised (30.00) is paid by committing the pre-authorisation. */
@RunWith(RobolectricTestRunner.class)
public class PreAuthTest {

    /**
     * Runs after each test, even a failed one, so the approval set below never reaches the next
     * test.
     */
    @After
    public void declineAgain() {
        StubServer.setCardTransactionsApproved(false);
    }

    /** Pay -> finish pre-auth -> charge the card: the server turns the pre-auth into the 20.00 payment. */
    @Test
    public void payCommitsThePreAuthorisation() {
        StubServer.setCardTransactionsApproved(true);
        MainScreenActivity main = Pay.mainScreen();
        // The car list loads after login in the background, so the test polls for the car's single
        // payment.
        assertTrue(Host.waitFor(() -> Pay.car("2403").getPaymentList().size() == 1, 15_000));
        assertTrue(Pay.car("2403").getPaymentList().get(0).isPreAuthPayment());
        assertEquals(2000, Pay.car("2403").getAmountLeftWithoutPreAuth());

        Host.tapTicket(main, "2403");
        Pay.tapPanel(main, R.string.header_payment);
        FragmentActivity finish = (FragmentActivity) Host.next(5_000);
        assertTrue(finish instanceof FinishPreAuthPaymentActivity);
        Host.tap(finish, R.id.btnPay);
        FragmentActivity commit = (FragmentActivity) Host.next(5_000);
        assertTrue(commit instanceof CommitPreAuthPaymentActivity);
        Host.tap(commit, R.id.btUseCard);

        assertTrue(Pay.waitForDialog(commit, commit.getString(R.string.transaction_approved), 15_000));
        Pay.tapInDialogs(commit, commit.getString(R.string.ok));
        assertTrue(commit.isFinishing());
        // The commit screen's result reaches the finish screen, which then closes too.
        Host.returnResult(commit, finish);
        assertTrue(finish.isFinishing());
        Host.returnResult(finish, main);

        // The same first payment entry changes in place once the server commits the
        // pre-authorisation.
        assertTrue(Host.waitFor(() -> !Pay.car("2403").getPaymentList().get(0).isPreAuthPayment()
                && Pay.car("2403").getPaymentList().get(0).getAmount() == 2000, 30_000));
        assertEquals(0, Pay.car("2403").getAmountLeft());
        // After going back to the main screen, no further screen has been started.
        assertFalse(Host.next(0) != null);
    }
}
