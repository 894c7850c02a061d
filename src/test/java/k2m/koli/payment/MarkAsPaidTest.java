package k2m.koli.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import k2m.koli.MainScreenActivity;
import k2m.koli.MarkAsPaidActivity;
import k2m.koli.MarkAsPaidWithPaymentActivity;
import k2m.koli.R;
import k2m.koli.support.Host;
import k2m.koli.utils.PriceUtils;

/** Taking a payment for a parked car from its panel. */
@RunWith(RobolectricTestRunner.class)
public class MarkAsPaidTest {

    /** Pay -> Cash -> 5.00 -> Done: the server records the payment and the car's amount left drops by it. */
    @Test
    public void cashPaymentFromThePanelLowersTheAmountLeft() {
        MainScreenActivity main = Pay.mainScreen();
        assertEquals(1500, Pay.car("2401").getAmountLeft());

        Host.tapTicket(main, "2401");
        Pay.tapPanel(main, R.string.header_payment);
        Activity choose = Host.next(5_000);
        assertTrue(choose instanceof MarkAsPaidWithPaymentActivity);
        Pay.tapText(Pay.root(choose), "Cash");
        Activity pay = Host.next(5_000);
        assertTrue(pay instanceof MarkAsPaidActivity);
        // Cash takes part of the bill: the amount left is offered and can be changed.
        EditText amount = pay.findViewById(R.id.etMarkAsPaidAmount);
        assertEquals("15.00", amount.getText().toString());
        amount.setText("5.00");
        Host.tap(pay, R.id.btMarkAsPaidDone);
        assertTrue(pay.isFinishing());
        Host.returnResult(pay, choose);
        Host.tap(choose, R.id.ivCancel);

        // The payment goes out with the offline queue; the board's next payments read carry it.
        assertTrue(Host.waitFor(() -> Pay.car("2401").getPaymentList().size() == 1
                && Pay.car("2401").getPaymentList().get(0).getId() > 0, 30_000));
        assertEquals(500, Pay.car("2401").getPaymentList().get(0).getAmount());
        assertEquals(1000, Pay.car("2401").getAmountLeft());
    }

    /** Cash with a tip: the change is what was handed over less amount and tip; the tip reaches the server. */
    @Test
    public void cashWithTipShowsChangeAndSendsTheTip() {
        MainScreenActivity main = Pay.mainScreen();
        Host.tapTicket(main, "2408");
        Pay.tapPanel(main, R.string.header_payment);
        Activity choose = Host.next(5_000);
        Pay.tapText(Pay.root(choose), "Cash");
        Activity pay = Host.next(5_000);
        ((EditText) pay.findViewById(R.id.etMarkAsPaidTip)).setText("2.00");
        ((EditText) pay.findViewById(R.id.etMarkAsPaidCashReceived)).setText("20.00");
        assertEquals(pay.getString(R.string.mark_as_paid_change, PriceUtils.INSTANCE.priceToDisplay(300)),
                ((TextView) pay.findViewById(R.id.tvMarkAsPaidChange)).getText().toString());
        Host.tap(pay, R.id.btMarkAsPaidDone);
        Host.returnResult(pay, choose);
        assertTrue(choose.isFinishing());

        assertTrue(Host.waitFor(() -> Pay.car("2408").getPaymentList().size() == 1
                && Pay.car("2408").getPaymentList().get(0).getId() > 0, 30_000));
        assertEquals(1500, Pay.car("2408").getPaymentList().get(0).getAmount());
        assertEquals(200, Pay.car("2408").getPaymentList().get(0).getServerTip());
        assertEquals(0, Pay.car("2408").getAmountLeft());
    }
}
