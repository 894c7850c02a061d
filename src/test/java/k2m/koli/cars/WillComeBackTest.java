package k2m.koli.cars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import k2m.koli.HotCarWCBPaymentActivity;
import k2m.koli.R;
import k2m.koli.support.Host;

/** Marking a car "will come back"; the extra charge past the daily limit; hot cars pay first. */
@RunWith(RobolectricTestRunner.class)
public class WillComeBackTest {

    /** Confirming "Will come back" tells the server (status 32, one will-come-back counted) and the car leaves the board. */
    @Test
    public void markWillComeBack() {
        Activity main = Cars.mainScreen();
        Cars.park(main, "2321");
        Cars.tapPanelButton(main, "2321", R.string.will_come_back);
        DialogFragment confirm = Cars.dialog(main, "dialogWillComeBack");
        assertNotNull(confirm);
        Cars.tapIn(confirm, main.getString(R.string.yes));
        assertTrue(Cars.serverHas("2321", "status", "32"));
        assertEquals("1", Cars.server("2321").get("wcbCount"));
        assertTrue(Cars.boardShows(main, "2321", false));
    }

    /**
     * A car already back once today (the location's limit is one) is offered the extra charge
     * first: cancelling leaves it parked, accepting marks it. A hot car (overnight guest) of a
     * location that wants payment first opens the payment screen instead, and closing it unpaid
     * marks nothing.
     */
    @Test
    public void extraChargePastLimitAndHotCarPaysFirst() {
        Activity main = Cars.mainScreen();
        Cars.tapPanelButton(main, "2392", R.string.will_come_back);
        Cars.tapIn(Cars.dialog(main, "dialogWillComeBack"), main.getString(R.string.yes));
        DialogFragment charge = Cars.dialog(main, "excessiveWCB");
        assertNotNull(charge);
        assertTrue(Cars.text(charge.getDialog().getWindow().getDecorView()).contains("7.00"));
        Cars.tapIn(charge, main.getString(R.string.cancel));
        Host.waitFor(() -> false, 1000);
        assertEquals("2", Cars.server("2392").get("status"));
        Cars.tapPanelButton(main, "2392", R.string.will_come_back);
        Cars.tapIn(Cars.dialog(main, "dialogWillComeBack"), main.getString(R.string.yes));
        Cars.tapIn(Cars.dialog(main, "excessiveWCB"), main.getString(R.string.yes));
        assertTrue(Cars.serverHas("2392", "status", "32"));
        assertEquals("2", Cars.server("2392").get("wcbCount"));

        Cars.tapPanelButton(main, "2391", R.string.will_come_back);
        Activity pay = Host.next(5000);
        assertTrue(pay instanceof HotCarWCBPaymentActivity);
        assertNull(Cars.dialog(main, "dialogWillComeBack"));
        Host.tap(pay, R.id.close_button);
        Cars.finishInto(pay, main);
        assertNull(Cars.dialog(main, "dialogWillComeBack"));
        assertEquals("2", Cars.server("2391").get("status"));
    }
}
