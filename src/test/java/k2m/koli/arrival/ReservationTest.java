package k2m.koli.arrival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.NfcKeyboard;
import k2m.koli.PhoneCarActivity;
import k2m.koli.R;
import k2m.koli.ReservationActivity;
import k2m.koli.model.enums.ArrivalOrderViewItemType;
import k2m.koli.support.Host;
import k2m.koli.support.Session;
import k2m.koli.utils.DatabaseHelper;

/**
 * A reservation or a phone-linked VIP car picked during arrival. "Arrival Lane" has the
 * reservations of Rosa Lane (+1 202 555 0191: RS 9101, RS 9102) and Remy Bell (+1 202 555 0193:
 * RS 9103), and the VIP car VP 2291 of Vera Vance (+1 202 555 0155).
 */
@RunWith(RobolectricTestRunner.class)
public class ReservationTest {

    static final String RESERVATION_DIALOG = "TagReservationRequest$NewArrivalDialogFragment";

    /** A phone with two reservations asks to use one; the picked one fills name and plate, and Save checks the car in with them. */
    @Test
    public void reservationPickedByPhone() {
        FragmentActivity main = reservationsLoaded();
        View form = Arrival.open(main);
        Arrival.type(form, R.id.ticketEditText, "2261");
        SpeedCheckTest.typeDigits(form, R.id.phoneNoEditText, "2025550191");
        Host.tapInDialog(main, RESERVATION_DIALOG, main.getString(R.string.yes));

        Activity list = Host.next(5_000);
        assertTrue(list instanceof ReservationActivity);
        RecyclerView rows = list.findViewById(R.id.reservations_recycler_view);
        assertEquals(2, rows.getAdapter().getItemCount());
        View second = row(rows, "RS 9102");
        assertNotNull(second);
        second.performClick();
        assertTrue(list.isFinishing());
        Host.returnResult(list, main);

        assertEquals("RS 9102", SpeedCheckTest.text(form, R.id.etCarPlate));
        assertEquals("LANE", SpeedCheckTest.text(form, R.id.lastNameEditText));
        Arrival.tap(form, R.id.savePaperButton);
        assertTrue(Host.waitFor(() -> {
            CarData car = CompanyData.getCarByTicket("2261");
            return car != null && car.getIdAsInt() > 0;
        }, 15_000));
        assertEquals("RS 9102", CompanyData.getCarByTicket("2261").getPlate());
    }

    /** One reservation for the phone is applied at once on Yes (its make in the plain Make field); No leaves the form as typed. */
    @Test
    public void oneReservationAppliesAtOnceAndNoKeepsTheForm() {
        FragmentActivity main = reservationsLoaded();
        View form = Arrival.open(main);
        SpeedCheckTest.typeDigits(form, R.id.phoneNoEditText, "2025550193");
        Host.tapInDialog(main, RESERVATION_DIALOG, main.getString(R.string.no));
        assertEquals("", SpeedCheckTest.text(form, R.id.etCarPlate));
        assertNull(Host.next(500));

        // the last digit typed again asks again
        android.widget.EditText phone = form.findViewById(R.id.phoneNoEditText);
        phone.getText().delete(phone.length() - 1, phone.length());
        Host.idle();
        SpeedCheckTest.typeDigits(form, R.id.phoneNoEditText, "3");
        Host.tapInDialog(main, RESERVATION_DIALOG, main.getString(R.string.yes));
        assertNull(Host.next(500));
        assertEquals("RS 9103", SpeedCheckTest.text(form, R.id.etCarPlate));
        assertEquals("BELL", SpeedCheckTest.text(form, R.id.lastNameEditText));
        TextView make = form.findViewWithTag(300 + CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.MAKE).getOrder());
        assertEquals("VOLVO", make.getText().toString());
    }

    /** The sticker button's phone search lists the VIP cars of that phone; the picked car fills plate and name. An unknown phone finds none. */
    @Test
    public void phoneLinkedVipCarFillsArrival() {
        FragmentActivity main = (FragmentActivity) Session.mainScreen(CheckInTest.LANE, Session.VALET_PIN);
        View form = Arrival.open(main);

        Activity none = phoneCars(main, form, "2025550999");
        assertTrue(Host.waitFor(() -> none.findViewById(R.id.tvError).getVisibility() == View.VISIBLE, 10_000));
        assertEquals(main.getString(R.string.phone_not_found), SpeedCheckTest.text(none, R.id.tvError));
        Host.tap(none, R.id.btClose);
        Host.returnResult(none, main);

        Activity cars = phoneCars(main, form, "2025550155");
        TextView[] car = new TextView[1];
        assertTrue(Host.waitFor(() -> (car[0] = Host.findText(cars.findViewById(R.id.llVips), "(222000001)")) != null, 10_000));
        car[0].performClick();
        assertTrue(cars.isFinishing());
        Host.returnResult(cars, main);
        assertEquals("VP 2291", SpeedCheckTest.text(form, R.id.etCarPlate));
        assertEquals("VANCE", SpeedCheckTest.text(form, R.id.lastNameEditText));
    }

    /** Sticker button -> keypad in phone mode -> the phone typed -> OK: the VIP-car list it opens. */
    static Activity phoneCars(FragmentActivity main, View form, String phone) {
        View sticker = Host.findText(form, main.getString(R.string.manually_enter_sticker));
        assertNotNull(sticker);
        sticker.performClick();
        Host.idle();
        Activity keypad = Host.next(5_000);
        assertTrue(keypad instanceof NfcKeyboard);
        Host.tap(keypad, R.id.radioPhone);
        Host.typeOnNumpad(keypad, phone);
        Host.tap(keypad, R.id.button_ok);
        Host.returnResult(keypad, main);
        Activity cars = Host.next(5_000);
        assertTrue(cars instanceof PhoneCarActivity);
        return cars;
    }

    /** Logs in at Arrival Lane and waits until the reservations the first car list announced are stored. */
    static FragmentActivity reservationsLoaded() {
        FragmentActivity main = (FragmentActivity) Session.mainScreen(CheckInTest.LANE, Session.VALET_PIN);
        assertTrue(Host.waitFor(() -> DatabaseHelper.getInstance(main).getReservations().size() == 3, 15_000));
        return main;
    }

    /** The row of the list that shows the text. */
    static View row(RecyclerView rows, String text) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (Host.findText(rows.getChildAt(i), text) != null) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }
}
