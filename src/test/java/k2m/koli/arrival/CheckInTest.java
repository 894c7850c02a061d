package k2m.koli.arrival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.R;
import k2m.koli.components.CheckInButton;
import k2m.koli.dialog.NewArrivalDialogFragment;
import k2m.koli.support.Host;
import k2m.koli.support.Session;

/** Checking a car in from the main screen's Arrival button, and the rules the form enforces. */
@RunWith(RobolectricTestRunner.class)
public class CheckInTest {

    /** The stand-in's "Arrival Lane" location: ticket 2201 parked, 2202 will come back. */
    static final String LANE = "222222222";

    /** Arrival -> ticket and plate typed -> Save: the stand-in registers the car (its id) and the form closes. */
    @Test
    public void arrivalChecksCarIn() {
        FragmentActivity main = (FragmentActivity) Session.mainScreen(LANE, Session.VALET_PIN);
        View form = Arrival.open(main);
        Arrival.type(form, R.id.ticketEditText, "2211");
        Arrival.type(form, R.id.etCarPlate, "AL 2211");
        Arrival.tap(form, R.id.savePaperButton);

        assertTrue(Host.waitFor(() -> {
            CarData car = CompanyData.getCarByTicket("2211");
            return car != null && car.getIdAsInt() > 0;
        }, 15_000));
        CarData car = CompanyData.getCarByTicket("2211");
        assertEquals("AL 2211", car.getPlate());
        assertTrue(Host.waitFor(() -> Arrival.form(main) == null, 5_000));
    }

    /** The stand-in's hotel "Stand-in Hotel" and its valet's PIN. */
    static final String HOTEL = "345678912";

    /** At a hotel, Arrival -> ticket, room and guest typed -> Save: the stand-in registers the car with its room. */
    @Test
    public void hotelArrivalChecksCarIn() {
        FragmentActivity main = (FragmentActivity) Session.mainScreen(HOTEL, "5678");
        View form = Arrival.open(main);
        Arrival.type(form, R.id.ticketEditText, "3071");
        hinted(form, main.getString(R.string.search_room_number)).setText("307");
        hinted(form, main.getString(R.string.search_room_guest_name)).setText("MORENO");
        Arrival.tap(form, R.id.savePaperButton);

        assertTrue(Host.waitFor(() -> {
            CarData car = CompanyData.getCarByTicket("3071");
            return car != null && car.getIdAsInt() > 0;
        }, 15_000));
        assertEquals("307", CompanyData.getCarByTicket("3071").getRoomNumber());
        assertTrue(Host.waitFor(() -> Arrival.form(main) == null, 5_000));
    }

    /** The form's field showing the hint. */
    private static EditText hinted(View root, String hint) {
        if (root instanceof EditText && hint.contentEquals(((EditText) root).getHint())) {
            return (EditText) root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = hinted(group.getChildAt(i), hint);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A ticket already parked is refused with "ticket exists"; a phone number too short is refused. Nothing is registered. */
    @Test
    public void existingTicketAndShortPhoneAreRefused() {
        FragmentActivity main = (FragmentActivity) Session.mainScreen(LANE, Session.VALET_PIN);
        assertTrue(Host.waitFor(() -> CompanyData.getCarByTicket("2201") != null, 15_000));
        int cars = CompanyData.getInstance().cars.size();
        View form = Arrival.open(main);
        Arrival.type(form, R.id.ticketEditText, "2201");
        Arrival.tap(form, R.id.savePaperButton);
        DialogFragment exists = Arrival.shown(main, "ticketAlreadyCheckedInDialog");
        assertNotNull(exists);
        assertNotNull(Host.findText(exists.getDialog().getWindow().getDecorView(),
                main.getString(R.string.ticket_exists)));
        exists.dismiss();
        Host.idle();

        Arrival.type(form, R.id.ticketEditText, "2212");
        Arrival.type(form, R.id.phoneNoEditText, "12");
        Arrival.tap(form, R.id.savePaperButton);
        assertNotNull(Arrival.shown(main, "phoneNumberDialog"));
        assertNull(CompanyData.getCarByTicket("2212"));
        assertEquals(cars, CompanyData.getInstance().cars.size());
        assertNotNull(Arrival.form(main));
    }

    /** Editing a parked car's ticket (the car panel's Edit) changes its spot. */
    @Test
    public void editTicketChangesSpot() {
        FragmentActivity main = (FragmentActivity) Session.mainScreen(LANE, Session.VALET_PIN);
        assertTrue(Host.waitFor(() -> CompanyData.getCarByTicket("2201") != null, 15_000));
        CarData car = CompanyData.getCarByTicket("2201");
        ((k2m.koli.MainScreenActivity) main).editTicket(car);
        assertTrue(Host.waitFor(() -> Arrival.form(main) != null, 5_000));
        View form = Arrival.form(main);
        assertEquals("2201", ((EditText) form.findViewById(R.id.ticketEditText)).getText().toString());
        Arrival.type(form, R.id.spotEditText, "C44");
        Arrival.tap(form, R.id.savePaperButton);
        assertTrue(Host.waitFor(() -> Arrival.form(main) == null, 10_000));
        assertTrue(Host.waitFor(() -> "C44".equals(CompanyData.getCarByTicket("2201").getSpot()), 10_000));
    }

    /** The ticket of a will-come-back car typed on Arrival asks for a re-check; closing it and saving re-parks the car (parked again, old spot cleared). */
    @Test
    public void willComeBackTicketIsRechecked() {
        FragmentActivity main = (FragmentActivity) Session.mainScreen(LANE, Session.VALET_PIN);
        assertTrue(Host.waitFor(() -> CompanyData.getCarByTicket("2202") != null, 15_000));
        assertEquals("32", CompanyData.getCarByTicket("2202").getvALDictCarStatusId());
        View form = Arrival.open(main);
        Arrival.type(form, R.id.ticketEditText, "2202");
        Arrival.tap(form, R.id.savePaperButton);
        DialogFragment recheck = Arrival.shown(main, "recheckDialog");
        assertNotNull(recheck);
        Arrival.tap(recheck.getDialog().getWindow().getDecorView(), R.id.btClose);
        Arrival.tap(form, R.id.savePaperButton);
        assertTrue(Host.waitFor(() -> Arrival.form(main) == null, 10_000));
        assertTrue(Host.waitFor(() -> "2".equals(CompanyData.getCarByTicket("2202").getvALDictCarStatusId()), 15_000));
        assertNull(CompanyData.getCarByTicket("2202").getSpot());
    }
}
