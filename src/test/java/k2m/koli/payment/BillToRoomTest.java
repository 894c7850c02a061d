/*
 * Walks a 25.00 ticket through Payment → Bill to room and checks the room screen's validation and
 * the guest lookup in Opera. A refused try leaves the screen open and shows its reason in
 * tvMessage; only a matching room and name finish it. The result is then handed back to the
 * payment chooser before the car's payment list is read.
 */
package k2m.koli.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import k2m.koli.BillToRoomOperaActivity;
import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.support.Host;
import k2m.koli.utils.PriceUtils;

/** Parking billed to the hotel room of the guest, checked with the hotel's system (Opera). */
@RunWith(RobolectricTestRunner.class)
public class BillToRoomTest {

    /**
     * A room whose guest has another name is refused and nothing is billed; the guest's room and
     * name bill the 25.00 to the room and the car is paid.
     */
    @Test
    public void billsTheGuestsRoomOnlyForTheRightName() {
        MainScreenActivity main = Pay.mainScreen();
        // Amounts are in cents, so 2500 is 25.00, and the room screen's total must show
        // priceToDisplay(2500).
        assertEquals(2500, Pay.car("2404").getAmountLeft());
        Host.tapTicket(main, "2404");
        Pay.tapPanel(main, R.string.header_payment);
        Activity choose = Host.next(5_000);
        Pay.tapText(Pay.root(choose), "Bill to room");
        Activity room = Host.next(5_000);
        assertTrue(room instanceof BillToRoomOperaActivity);
        assertEquals(PriceUtils.INSTANCE.priceToDisplay(2500), ((TextView) room.findViewById(R.id.tvTotal)).getText().toString());

        EditText roomNumber = room.findViewById(R.id.etRoomNumber);
        EditText lastName = room.findViewById(R.id.etLastNameRoom);
        TextView message = room.findViewById(R.id.tvMessage);
        // With both fields empty, Done gives the validation text that names the room number field.
        Host.tap(room, R.id.btDone);
        assertEquals(room.getString(R.string.bill_to_room_validation, room.getString(R.string.bill_to_room_room_number)),
                message.getText().toString());

        roomNumber.setText("204");
        lastName.setText("Smith");
        Host.tap(room, R.id.btDone);
        String notFound = room.getString(R.string.bill_to_room_guest_not_found);
        assertTrue(Host.waitFor(() -> notFound.contentEquals(message.getText()), 10_000));
        assertFalse(room.isFinishing());

        // Room 204 stays the same and only the last name changes, so this try differs from the
        // refused one by the name alone.
        lastName.setText("lindqvist");
        Host.tap(room, R.id.btDone);
        assertTrue(Host.waitFor(room::isFinishing, 10_000));
        // returnResult hands the room screen's result to the chooser, which then finishes as well.
        Host.returnResult(room, choose);
        assertTrue(choose.isFinishing());

        // The payment counts as stored only once its id is above zero, and the wait allows up to
        // 30 s for that. Afterwards the amount left is 2500 − 2500 = 0.
        assertTrue(Host.waitFor(() -> Pay.car("2404").getPaymentList().size() == 1
                && Pay.car("2404").getPaymentList().get(0).getId() > 0, 30_000));
        assertEquals(2500, Pay.car("2404").getPaymentList().get(0).getAmount());
        assertEquals(0, Pay.car("2404").getAmountLeft());
    }
}
