package k2m.koli.shift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.OvernightReportActivity;
import k2m.koli.R;
import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.dialog.EmailDialogFragment;
import k2m.koli.dialog.MoreFragment;
import k2m.koli.model.ModelError;
import k2m.koli.model.ModelPaymentTransaction;
import k2m.koli.support.Host;
import k2m.koli.task.SuppressAutoPay;
import k2m.koli.utils.PriceUtils;

/** Overnight report of a hotel (Stand-in Hotel: tickets 3001 and 3002 on the overnight price list). */
@RunWith(RobolectricTestRunner.class)
public class OvernightReportTest {

    /**
     * More → Overnight report lists the overnight cars only; a room saved on a row reaches
     * the server (the next car list has it); Post now (PIN) is refused while auto-pay is
     * suppressed (from another device) and, once lifted, posts the stay to the room.
     */
    @Test
    public void listsOvernightCarsSavesRoomAndPostsNow() {
        FragmentActivity main = Steps.login(Steps.HOTEL, Steps.HOTEL_PIN);
        Activity report = open(main);
        View list = report.findViewById(R.id.lvSearch);
        assertNotNull(Host.findText(list, "3001"));
        assertNull(Host.findText(list, "3003"));

        View row = Host.findText(list, "3002");
        while (row.findViewById(R.id.btVerify) == null) {
            row = (View) row.getParent();
        }
        // the row's cells stand under the header's Guest, Room and Amount
        View guest = row.findViewById(R.id.tvGuestName);
        View room = row.findViewById(R.id.tvRoomNumber);
        TextView amount = row.findViewById(R.id.tvAmount);
        assertTrue(guest.getLeft() < room.getLeft() && room.getLeft() < amount.getLeft());
        assertEquals("Oka***", ((TextView) guest).getText().toString());
        assertEquals(PriceUtils.INSTANCE.priceToDisplay(CompanyData.getCarByTicket("3002").getAmountLeft()), amount.getText().toString());
        ((EditText) row.findViewById(R.id.etRoomNumber)).setText("118");
        row.findViewById(R.id.btVerify).performClick();
        assertTrue(Host.waitFor(() -> {
            CarData car = CompanyData.getCarByTicket("3002");
            return car != null && "118".equals(car.getRoomNumber());
        }, 15_000));
        ((ExpandableListView) list).expandGroup(0);
        Host.idle();
        assertNotNull(Host.findText(list, "Guest: Lindqvist"));

        suppress(true);
        try {
            Host.tap(report, R.id.btPostNow);
            pin(report);
            String refused = report.getString(R.string.bill_to_room_no_posting);
            assertTrue(Host.waitFor(() -> Steps.dialog((FragmentActivity) report, CustomDialogFragment.class) != null
                    && Host.findText(Steps.dialog((FragmentActivity) report, CustomDialogFragment.class), refused) != null, 10_000));
            ((CustomDialogFragment) ((FragmentActivity) report).getSupportFragmentManager().findFragmentByTag("NOT_FOUND")).dismiss();
            Host.idle();
        } finally {
            suppress(false);
        }
        Host.tap(report, R.id.btPostNow);
        pin(report);
        assertNull(((FragmentActivity) report).getSupportFragmentManager().findFragmentByTag("NOT_FOUND"));
        assertTrue(Host.waitFor(() -> {
            for (ModelPaymentTransaction p : CompanyData.getCarByTicket("3002").getPaymentList()) {
                if (p.getPaymentTypeId() == 16) return true;
            }
            return false;
        }, 20_000));
    }

    /** Auto-pay suppressed or lifted as another device does it (Nico Night). */
    private static void suppress(boolean on) {
        ModelError[] result = {null};
        new SuppressAutoPay(602, on, new SuppressAutoPay.SuppressAutoPayCallback() {
            public void onSuppressAutoPayPreExecute() {
            }

            public void onSuppressAutoPaySuccess() {
                result[0] = ModelError.SUCCESS;
            }

            public void onSuppressAutoPayError(ModelError error) {
                result[0] = error;
            }
        }).execute();
        assertTrue(Host.waitFor(() -> result[0] == ModelError.SUCCESS, 10_000));
    }

    /**
     * Auto-pay rule: suppressing it (PIN) shows who did it, blocks Post now and turns the More
     * menu's button red (also after the menu is recreated, and no harm comes when the menu is
     * closed before the status arrives); lifting it (no PIN) allows Post now again.
     */
    @Test
    public void suppressingAutoPayBlocksPostNowUntilLifted() {
        FragmentActivity main = Steps.login(Steps.HOTEL, Steps.HOTEL_PIN);
        Activity report = open(main);
        TextView info = report.findViewById(R.id.tvSuppressInfo);
        Host.tap(report, R.id.btSuppress);
        pin(report);
        assertTrue(Host.waitFor(() -> info.getText().toString().contains("Hedda Host"), 10_000));
        assertFalse(report.findViewById(R.id.btPostNow).isEnabled());
        TextView postNowInfo = report.findViewById(R.id.tvPostNowInfo);
        assertTrue(postNowInfo.isShown());
        assertEquals(report.getString(R.string.overnight_report_post_now_info), postNowInfo.getText().toString());

        report.findViewById(R.id.btClose).performClick();
        // a menu closed before its auto-pay status arrives (the request waits here until then) is
        // left alone by the late answer
        CountDownLatch held = Host.holdBackground();
        Host.tap(main, R.id.moreButton);
        FragmentManager fm = main.getSupportFragmentManager();
        fm.findFragmentByTag("more").getView().findViewById(R.id.ivClose).performClick();
        Host.idle();
        held.countDown();
        Host.backgroundDone();
        Host.idle();

        Host.tap(main, R.id.moreButton);
        Button overnight = main.findViewById(R.id.overnightReportButton);
        assertTrue(Host.waitFor(() -> overnight.getCurrentTextColor() == 0xffff0000, 10_000));
        // the menu recreated from its saved state (no new status fetch then) keeps the marking
        MoreFragment restored = new MoreFragment();
        restored.setInitialSavedState(fm.saveFragmentInstanceState(fm.findFragmentByTag("more")));
        fm.beginTransaction().add(android.R.id.content, restored).commitNow();
        assertEquals(0xffff0000, ((Button) restored.getView().findViewById(R.id.overnightReportButton)).getCurrentTextColor());
        fm.beginTransaction().remove(restored).commitNow();
        overnight.performClick();
        report = Host.next(5_000);
        TextView info2 = report.findViewById(R.id.tvSuppressInfo);
        assertTrue(Host.waitFor(() -> info2.getText().length() > 0, 10_000));
        Host.tap(report, R.id.btSuppress);
        assertTrue(Host.waitFor(() -> info2.getText().length() == 0, 10_000));
        assertTrue(report.findViewById(R.id.btPostNow).isEnabled());
    }

    /**
     * The list opens sorted by ticket, the one arrow on Ticket; a tapped header takes the
     * arrow, and tapping another moves it there.
     */
    @Test
    public void onlyTheSortedColumnShowsAnArrow() {
        Activity report = open(Steps.login(Steps.HOTEL, Steps.HOTEL_PIN));
        Button ticket = report.findViewById(R.id.btSortTicket);
        Button amount = report.findViewById(R.id.btSortAmount);
        assertEquals(report.getString(R.string.sort_ticket_asc), ticket.getText().toString());
        assertEquals(report.getString(R.string.sort_amount), amount.getText().toString());
        amount.performClick();
        assertEquals(report.getString(R.string.sort_ticket), ticket.getText().toString());
        assertEquals(report.getString(R.string.sort_amount_asc), amount.getText().toString());
        ticket.performClick();
        assertEquals(report.getString(R.string.sort_ticket_asc), ticket.getText().toString());
        assertEquals(report.getString(R.string.sort_amount), amount.getText().toString());
    }

    /** The report is e-mailed to a valid address only. */
    @Test
    public void emailsReportToAValidAddress() {
        FragmentActivity report = (FragmentActivity) open(Steps.login(Steps.HOTEL, Steps.HOTEL_PIN));
        Host.tap(report, R.id.btEmail);
        View dialog = Steps.dialog(report, EmailDialogFragment.class);
        EditText address = dialog.findViewById(R.id.etEmail);
        address.setText("front desk");
        dialog.findViewById(R.id.btEmail).performClick();
        Host.idle();
        assertTrue(dialog.findViewById(R.id.tvInvalidEmail).isShown());

        address.setText("nights@hotel.example");
        dialog.findViewById(R.id.btEmail).performClick();
        String sent = report.getString(R.string.overnight_report_report_sent);
        assertTrue(Host.waitFor(() -> {
            View done = Steps.dialog(report, CustomDialogFragment.class);
            return done != null && Host.findText(done, sent) != null;
        }, 10_000));
    }

    /** Opens the overnight report from the More menu and waits for its auto-pay status. */
    private static Activity open(FragmentActivity main) {
        Steps.board(main, "3001");
        Steps.more(main, R.id.overnightReportButton);
        Activity report = Host.next(5_000);
        assertTrue(report instanceof OvernightReportActivity);
        Host.waitFor(() -> false, 1_000);
        return report;
    }

    /** The PIN check the report asks for, passed with the logged-in employee's PIN. */
    private static void pin(Activity report) {
        Activity check = Host.next(5_000);
        Steps.typePin(check, Steps.HOTEL_PIN);
        Host.returnResult(check, report);
        Host.waitFor(() -> false, 1_000);
    }
}
