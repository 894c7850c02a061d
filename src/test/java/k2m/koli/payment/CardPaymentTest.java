package k2m.koli.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.idtech.bluetooth.IDTechOpenHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import k2m.koli.CardPaymentActivity;
import k2m.koli.CustomerTipActivity;
import k2m.koli.MainScreenActivity;
import k2m.koli.MarkAsPaidActivity;
import k2m.koli.R;
import k2m.koli.support.Host;
import k2m.koli.utils.SharedPreferencesUtils;
import k2m.koli.utils.cardswiper.CardSwiper;
import server.valet.StubServer;

/** A card swiped or keyed in on the payment screen, with tip, signature, ZIP and CVV, charged by the server. */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest {

    private static final byte[] TRACKS = "%B4111111111111111^STAND/IN^2812101?;4111111111111111=2812101?"
            .getBytes(StandardCharsets.US_ASCII);

    @After
    public void declineAgain() {
        StubServer.setCardTransactionsApproved(false);
    }

    /**
     * Declined first (the stand-in's default), then charged on Retry while the signature upload
     * fails; a second Retry sends only the signature: the car is paid once, with the tip.
     */
    @Test
    public void swipedCardDeclinedThenApprovedOnRetry() {
        MainScreenActivity main = Pay.mainScreen();
        // The BT MAG reader chosen in the preferences, as MyPreferenceFragment stores the choice.
        CardSwiper.purge();
        SharedPreferencesUtils.writeSwiperStatus(main, 1);
        SharedPreferencesUtils.writeSwiperTypeEnabled(main, "BT MAG");
        assertEquals(2000, Pay.car("2402").getAmountLeft());
        Host.tapTicket(main, "2402");
        Pay.tapPanel(main, R.string.header_payment);
        Activity choose = Host.next(5_000);
        Pay.tapText(Pay.root(choose), "Credit Card");
        Activity pay = Host.next(5_000);
        assertTrue(pay instanceof MarkAsPaidActivity);

        assertTrue(IDTechOpenHelper.deliverSwipe(TRACKS));
        Host.idle();
        FragmentActivity tip = (FragmentActivity) Host.next(5_000);
        assertTrue(tip instanceof CustomerTipActivity);
        Pay.typeKeys(tip.findViewById(R.id.etTip), "300");
        assertEquals("3.00", ((EditText) tip.findViewById(R.id.etTip)).getText().toString());
        // Done without a signature is refused.
        Host.tap(tip, R.id.btDone);
        assertNotNull(Host.dialogWith(tip, tip.getString(R.string.customer_tip_signature_validation)));
        Pay.dismissDialogs(tip);
        Pay.sign(tip.findViewById(R.id.signature_pad));
        Host.tap(tip, R.id.btDone);

        // The location asks for ZIP and CVV of a swiped card: 5 digits only.
        EditText zip = Pay.dialogView(tip, R.id.etZipCode);
        EditText cvv = Pay.dialogView(tip, R.id.etCvvCode);
        zip.setText("1234");
        cvv.setText("123");
        Pay.tapDialogView(tip, R.id.btOK);
        androidx.fragment.app.DialogFragment wrongZip = Host.dialogWith(tip, tip.getString(R.string.invalid_zip_code_length));
        assertNotNull(wrongZip);
        Pay.tapText(wrongZip.getDialog().getWindow().getDecorView(), tip.getString(R.string.ok));
        zip.setText("12345");
        Pay.tapDialogView(tip, R.id.btOK);

        String retry = tip.getString(R.string.retry);
        assertTrue(Pay.waitForDialog(tip, retry, 15_000));
        assertEquals(2000, Pay.car("2402").getAmountLeft());

        StubServer.setCardTransactionsApproved(true);
        // Retry charges the card, but the signature file is gone before its upload runs (both
        // wait behind a held background task): the upload fails and Retry is offered again.
        CountDownLatch held = Host.holdBackground();
        Pay.tapInDialogs(tip, retry);
        File[] signatures = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + tip.getPackageName() + "/Files").listFiles();
        for (File signature : signatures) {
            assertTrue(signature.delete());
        }
        held.countDown();
        Host.backgroundDone();
        assertTrue(Pay.waitForDialog(tip, retry, 15_000));
        // Retry once more, with the card declined again: only the signature is sent, the card is
        // not charged a second time, and the charge already made is approved.
        StubServer.setCardTransactionsApproved(false);
        Pay.tapInDialogs(tip, retry);
        String ok = tip.getString(R.string.ok);
        assertTrue(Pay.waitForDialog(tip, tip.getString(R.string.transaction_approved), 15_000));
        Pay.tapInDialogs(tip, ok);
        if (Host.dialogWith(tip, tip.getString(R.string.print_payment_receipt)) != null) {
            Pay.tapInDialogs(tip, tip.getString(R.string.no));
        }
        assertTrue(tip.isFinishing());
        Host.returnResult(tip, pay);
        assertTrue(pay.isFinishing());
        Host.returnResult(pay, choose);
        assertTrue(choose.isFinishing());

        assertTrue(Host.waitFor(() -> Pay.car("2402").getPaymentList().size() == 1
                && Pay.car("2402").getPaymentList().get(0).getId() > 0, 30_000));
        assertEquals(2000, Pay.car("2402").getPaymentList().get(0).getAmount());
        assertEquals(300, Pay.car("2402").getPaymentList().get(0).getServerTip());
        assertEquals(0, Pay.car("2402").getAmountLeft());
    }

    /**
     * A card keyed in: a Visa number one digit short is refused on the card screen; a whole number
     * goes to the server, which declines it (the stand-in's default), and the car stays unpaid.
     */
    @Test
    public void keyedCardNumberCheckedAndDeclined() {
        MainScreenActivity main = Pay.mainScreen();
        Host.tapTicket(main, "2407");
        Pay.tapPanel(main, R.string.header_payment);
        Activity choose = Host.next(5_000);
        Pay.tapText(Pay.root(choose), "Credit Card");
        Activity pay = Host.next(5_000);
        Host.tap(pay, R.id.btMarkAsPaidManualCard);
        FragmentActivity card = (FragmentActivity) Host.next(5_000);
        assertTrue(card instanceof CardPaymentActivity);

        Pay.typeKeys(card.findViewById(R.id.etCardNumber), "411111111111111");
        Pay.typeKeys(card.findViewById(R.id.etMonth), "12");
        Pay.typeKeys(card.findViewById(R.id.etYear), "2030");
        assertFalse(card.findViewById(R.id.btDone).isEnabled());
        Pay.typeKeys(card.findViewById(R.id.etCardNumber), "1");
        assertEquals("4111 1111 1111 1111", ((EditText) card.findViewById(R.id.etCardNumber)).getText().toString());
        assertTrue(card.findViewById(R.id.btDone).isEnabled());
        Host.tap(card, R.id.btDone);

        FragmentActivity tip = (FragmentActivity) Host.next(5_000);
        assertTrue(tip instanceof CustomerTipActivity);
        Pay.sign(tip.findViewById(R.id.signature_pad));
        Host.tap(tip, R.id.btDone);
        // Pay Lot asks ZIP and CVV of swiped cards only: a keyed card's dialog shows neither, and OK is on.
        assertFalse(Pay.dialogView(tip, R.id.etZipCode).isShown());
        assertFalse(Pay.dialogView(tip, R.id.etCvvCode).isShown());
        assertTrue(Pay.dialogView(tip, R.id.btOK).isEnabled());
        ((EditText) Pay.dialogView(tip, R.id.etZipCode)).setText("12345");
        ((EditText) Pay.dialogView(tip, R.id.etCvvCode)).setText("123");
        Pay.tapDialogView(tip, R.id.btOK);
        String cancel = tip.getString(R.string.cancel);
        assertTrue(Pay.waitForDialog(tip, cancel, 15_000));
        Pay.tapInDialogs(tip, cancel);
        assertTrue(tip.isFinishing());
        Host.returnResult(tip, card);
        assertFalse(card.isFinishing());

        Pay.later(10_000);
        assertEquals(2000, Pay.car("2407").getAmountLeft());
        assertTrue(Pay.car("2407").getPaymentList().isEmpty());
    }
}
