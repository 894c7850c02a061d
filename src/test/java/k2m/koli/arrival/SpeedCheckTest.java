package k2m.koli.arrival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.ConfirmDamagesActivity;
import k2m.koli.R;
import k2m.koli.SearchByPhoneActivity;
import k2m.koli.SearchByPlateActivity;
import k2m.koli.dialog.SpeedCheckDamagesDialogFragment;
import k2m.koli.support.Host;
import k2m.koli.support.Session;

/**
 * The vehicle history in SpeedCheck, looked up from the arrival form by phone or plate. The
 * stand-in's history of "Arrival Lane": Hana Moss (+1 202 555 0177, HX 7701, silver, one damage)
 * and Ivo Stone (+1 202 555 0178, HX 7702 and HX 7703).
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedCheckTest {

    /** A phone typed on Arrival finds its person and car; the plate tile fills name, plate, colour and the car's damage; Save keeps them. */
    @Test
    public void phoneHistoryFillsArrival() {
        FragmentActivity main = (FragmentActivity) Session.mainScreen(CheckInTest.LANE, Session.VALET_PIN);
        View form = Arrival.open(main);
        Arrival.type(form, R.id.ticketEditText, "2251");
        typeDigits(form, R.id.phoneNoEditText, "2025550177");

        Activity found = Host.next(10_000);
        assertTrue(found instanceof SearchByPhoneActivity);
        assertEquals("Hana", text(found, R.id.etFirstName));
        RecyclerView plates = found.findViewById(R.id.plates_recycler_view);
        // the person's one car and "other"
        assertEquals(2, plates.getAdapter().getItemCount());
        View tile = plates.findViewHolderForAdapterPosition(0).itemView;
        assertNotNull(Host.findText(tile, "HX 7701"));
        tile.performClick();
        assertTrue(found.isFinishing());
        Host.returnResult(found, main);

        assertEquals("HX 7701", text(form, R.id.etCarPlate));
        assertEquals("HANA", text(form, R.id.firstNameEditText).toUpperCase());
        assertEquals("MOSS", text(form, R.id.lastNameEditText).toUpperCase());
        assertNotNull(Host.findText(form, "Silver"));
        assertTrue(Host.waitFor(() -> ((TextView) form.findViewById(android.R.id.text1)).getText().toString().endsWith("1"), 10_000));

        // the damage the car came with is confirmed before the car is saved
        Arrival.tap(form, R.id.savePaperButton);
        Activity confirm = Host.next(5_000);
        assertTrue(confirm instanceof ConfirmDamagesActivity);
        Host.tap(confirm, R.id.btConfirm);
        Host.returnResult(confirm, main);
        assertTrue(Host.waitFor(() -> {
            CarData car = CompanyData.getCarByTicket("2251");
            return car != null && car.getIdAsInt() > 0;
        }, 15_000));
        assertEquals("HX 7701", CompanyData.getCarByTicket("2251").getPlate());
    }

    /**
     * The early search with part of the number finds two people; only the one whose number
     * was typed in full is offered, with each of that person's cars as a tile.
     */
    @Test
    public void onlyTheTypedPhoneIsOffered() {
        FragmentActivity main = (FragmentActivity) Session.mainScreen(CheckInTest.LANE, Session.VALET_PIN);
        View form = Arrival.open(main);
        typeDigits(form, R.id.phoneNoEditText, "2025550178");

        Activity found = Host.next(10_000);
        assertTrue(found instanceof SearchByPhoneActivity);
        assertEquals("Ivo", text(found, R.id.etFirstName));
        RecyclerView plates = found.findViewById(R.id.plates_recycler_view);
        assertEquals(3, plates.getAdapter().getItemCount());
        assertNotNull(Host.findText(plates, "HX 7702"));
        assertNotNull(Host.findText(plates, "HX 7703"));
        assertNull(Host.findText(plates, "HX 7701"));
    }

    /**
     * A plate searched on Arrival offers the people who came with it, with the time of the
     * last visit (12:05 in the server's 24-hour time); Save fills the phone and name. A plate
     * SpeedCheck does not know offers nobody, and its OK leaves the form as it was.
     */
    @Test
    public void plateHistoryFillsPhone() {
        FragmentActivity main = (FragmentActivity) Session.mainScreen(CheckInTest.LANE, Session.VALET_PIN);
        View form = Arrival.open(main);

        searchPlate(form, "ZZ 404");
        Activity none = Host.next(10_000);
        assertTrue(none instanceof SearchByPlateActivity);
        assertEquals(View.VISIBLE, none.findViewById(R.id.phones_empty_view).getVisibility());
        Host.tap(none, R.id.btSave);
        Host.returnResult(none, main);
        assertEquals("", text(form, R.id.phoneNoEditText));

        searchPlate(form, "hx7701");
        Activity found = Host.next(10_000);
        assertTrue(found instanceof SearchByPlateActivity);
        assertEquals(View.VISIBLE, found.findViewById(R.id.phone_details).getVisibility());
        RecyclerView phones = found.findViewById(R.id.phones_recycler_view);
        // the one person who came with the car, and "none of the above"
        assertEquals(2, phones.getAdapter().getItemCount());
        assertTrue(text(phones.findViewHolderForAdapterPosition(0).itemView, R.id.phone).endsWith("Hana Moss"));
        assertTrue(Host.waitFor(() -> !found.getString(R.string.loading).equals(text(found, R.id.tvLastVisitValue)), 10_000));
        assertTrue(text(found, R.id.tvLastVisitValue), text(found, R.id.tvLastVisitValue).endsWith("12:05 PM"));
        Host.tap(found, R.id.btSave);
        Host.returnResult(found, main);
        String phone = text(form, R.id.phoneNoEditText);
        // shown with its first digits hidden
        assertTrue(phone, phone.endsWith("0177"));
        assertEquals("MOSS", text(form, R.id.lastNameEditText).toUpperCase());
    }

    /**
     * Save pressed while the plate owner's damages (none) still load shows "Loading damages";
     * once they are in, the Save goes on by itself and the car is saved.
     */
    @Test
    public void saveDuringTheDamagesLoadSavesOnceTheyAreIn() {
        FragmentActivity main = (FragmentActivity) Session.mainScreen(CheckInTest.LANE, Session.VALET_PIN);
        View form = Arrival.open(main);
        Arrival.type(form, R.id.ticketEditText, "2254");
        searchPlate(form, "hx7702");
        Activity found = Host.next(10_000);
        assertTrue(found instanceof SearchByPlateActivity);
        // the damages' answer waits on its way to the screen until the test lets it through
        TestScheduler answers = new TestScheduler();
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> answers);
        try {
            Host.tap(found, R.id.btSave);
            Host.returnResult(found, main);
            Arrival.tap(form, R.id.savePaperButton);
            assertNotNull(Arrival.shown(main, SpeedCheckDamagesDialogFragment.Companion.getTAG()));

            assertTrue(Host.waitFor(() -> {
                answers.triggerActions();
                CarData car = CompanyData.getCarByTicket("2254");
                return car != null && car.getIdAsInt() > 0;
            }, 15_000));
            assertNull(Arrival.shown(main, SpeedCheckDamagesDialogFragment.Companion.getTAG()));
        } finally {
            RxAndroidPlugins.reset();
        }
    }

    /**
     * Five people came with one plate: the list shows several at once, and the last one,
     * scrolled to and tapped, is the one Save fills in. (Drawn as on a screen, so the rows are
     * measured with their text.)
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void plateOwnerChosenAfterScrolling() {
        FragmentActivity main = (FragmentActivity) Session.mainScreen(CheckInTest.LANE, Session.VALET_PIN);
        View form = Arrival.open(main);
        searchPlate(form, "hx7704");
        Activity found = Host.next(10_000);
        assertTrue(found instanceof SearchByPlateActivity);
        RecyclerView phones = found.findViewById(R.id.phones_recycler_view);
        assertEquals(6, phones.getAdapter().getItemCount());
        assertTrue(phones.getChildCount() > 1);

        phones.scrollToPosition(5);
        Host.idle();
        phones.findViewHolderForAdapterPosition(4).itemView.performClick();
        Host.tap(found, R.id.btSave);
        Host.returnResult(found, main);
        String phone = text(form, R.id.phoneNoEditText);
        assertTrue(phone, phone.endsWith("0165"));
        assertEquals("URSO", text(form, R.id.lastNameEditText).toUpperCase());
    }

    /** Types the digits one by one, as a keyboard does. */
    static void typeDigits(View form, int field, String digits) {
        EditText edit = form.findViewById(field);
        edit.requestFocus();
        for (char c : digits.toCharArray()) {
            edit.append(String.valueOf(c));
            Host.idle();
        }
    }

    /** Types the plate and touches the search mark at the field's end. */
    static void searchPlate(View form, String plate) {
        EditText edit = form.findViewById(R.id.etCarPlate);
        edit.requestFocus();
        edit.setText(plate);
        Host.idle();
        long t = SystemClock.uptimeMillis();
        float x = Math.max(edit.getWidth() - 1, 0);
        edit.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        edit.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5, 0));
        Host.idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
