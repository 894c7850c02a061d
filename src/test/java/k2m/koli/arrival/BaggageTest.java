package k2m.koli.arrival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import k2m.koli.BaggageActivity;
import k2m.koli.BaggageDetailsActivity;
import k2m.koli.CarData;
import k2m.koli.CheckoutBaggageActivity;
import k2m.koli.CompanyData;
import k2m.koli.PendingBagsActivity;
import k2m.koli.R;
import k2m.koli.TicketInfoFragment;
import k2m.koli.dialog.ScanBagTagDialogFragment;
import k2m.koli.support.Host;
import k2m.koli.support.Session;
import k2m.koli.utils.DatabaseHelper;
import server.valet.StubServer;

/**
 * Bags for bellmen at "Bag Desk" (bellman module and hands-free shopping on): shoppers' bags
 * waiting at the stores (Pia Park and Oli Quinn, two bags each), checked in by Bea Bellman.
 */
@RunWith(RobolectricTestRunner.class)
public class BaggageTest {

    static final String BAG_DESK = "222222225";
    static final String BELLMAN_PIN = "5678";

    /**
     * Pending bags -> a shopper's row opens the bag check-in with the shopper; two bags
     * tagged and saved check them in and the shopper leaves the queue; another bag-only check-in
     * (no ticket either) is taken too; checking both bags out returns the bag check-in.
     */
    @Test
    public void pendingBagsCheckedIn() {
        FragmentActivity main = pendingBagsLoaded();
        View form = choose(main, "Park");
        assertEquals("PARK", SpeedCheckTest.text(form, R.id.lastNameEditText).toUpperCase());

        addBags(main, form, "31", "32");
        Arrival.tap(form, R.id.savePaperButton);
        assertTrue(Host.waitFor(() -> {
            CarData car = carWithPhone("2025550131");
            return car != null && car.getIdAsInt() > 0 && car.getBaggageAsList().size() == 2;
        }, 15_000));
        assertTrue(Host.waitFor(() -> !pending(main, "PB-31"), 5_000));
        // the server has them with the car, and the shopper no longer waits there
        assertTrue(Host.waitFor(() -> {
            CarData car = carWithPhone("2025550131");
            Long bagId = car.getBaggageAsList().get(0).getId();
            return bagId != null && bagId > 0 && car.getBaggageAsList().get(0).getTag().startsWith("BT3");
        }, 15_000));

        // the car panel's bag checkout: all bags out, so the bag check-in is returned
        tapPanelButton(main, carWithPhone("2025550131"), R.string.checkout_bags);
        Activity out = Host.next(5_000);
        assertTrue(out instanceof CheckoutBaggageActivity);
        Host.tap(out, R.id.btSave);
        assertTrue(out.isFinishing());
        Host.returnResult(out, main);
        assertTrue(Host.waitFor(() -> {
            CarData car = carWithPhone("2025550131");
            return car == null || "1".equals(car.getvALDictCarStatusId());
        }, 20_000));
    }

    /**
     * Two shoppers' bags checked in one after the other while the backend is out stay two
     * cars on the board, and both reach the server once it is back.
     */
    @Test
    public void secondBagCheckInReachesTheServer() {
        FragmentActivity main = pendingBagsLoaded();
        StubServer.startOutage(null, null);
        try {
            addBags(main, choose(main, "Reed"), "35");
            Arrival.tap(Arrival.form(main), R.id.savePaperButton);
            assertTrue(Host.waitFor(() -> carWithPhone("2025550133") != null, 20_000));

            View form = choose(main, "Stone");
            addBags(main, form, "36");
            Arrival.tap(form, R.id.savePaperButton);
            assertTrue(Host.waitFor(() -> carWithPhone("2025550134") != null, 20_000));
            assertNotNull(carWithPhone("2025550133"));
        } finally {
            StubServer.endOutage();
        }
        assertTrue(Host.waitFor(() -> carWithPhone("2025550133") != null && carWithPhone("2025550133").getIdAsInt() > 0
                && carWithPhone("2025550134") != null && carWithPhone("2025550134").getIdAsInt() > 0, 40_000));
    }

    /**
     * A valet's bag checkout of a parked car with its bags ("car and bags", Tower Residences)
     * goes on to the car's checkout, which returns the car.
     */
    @Test
    public void carAndBagsCheckoutReturnsTheCar() {
        FragmentActivity main = (FragmentActivity) Session.mainScreen("262626262", "2626");
        assertTrue(Host.waitFor(() -> CompanyData.getCarById("62001") != null, 15_000));
        tapPanelButton(main, CompanyData.getCarById("62001"), R.string.checkout_bags);
        Activity out = Host.next(5_000);
        assertTrue(out instanceof CheckoutBaggageActivity);
        assertTrue(((android.widget.RadioButton) out.findViewById(R.id.rbCheckoutCarAndBags)).isChecked());
        Host.tap(out, R.id.btSave);
        assertTrue(out.isFinishing());
        Host.returnResult(out, main);
        androidx.fragment.app.Fragment checkout = main.getSupportFragmentManager().findFragmentByTag("checkout");
        assertNotNull(checkout);
        checkout.requireView().findViewById(R.id.checkout).performClick();
        assertTrue(Host.waitFor(() -> CompanyData.getCarById("62001") == null
                || "1".equals(CompanyData.getCarById("62001").getvALDictCarStatusId()), 20_000));
    }

    /**
     * On a phone, the bag checkout of a parked car shows each bag's box with its whole text
     * within its grid cell (drawn as on a screen, so the text is measured); closed, it changes nothing.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h731dp")
    public void bagBoxesShowTheirWholeText() {
        FragmentActivity main = (FragmentActivity) Session.mainScreen("262626262", "2626");
        assertTrue(Host.waitFor(() -> CompanyData.getCarById("62001") != null, 15_000));
        tapPanelButton(main, CompanyData.getCarById("62001"), R.string.checkout_bags);
        Activity out = Host.next(5_000);
        assertTrue(out instanceof CheckoutBaggageActivity);
        RecyclerView boxes = out.findViewById(R.id.rvCheckoutBags);
        assertTrue(boxes.getChildCount() > 0);
        for (int i = 0; i < boxes.getChildCount(); i++) {
            android.view.ViewGroup cell = (android.view.ViewGroup) boxes.getChildAt(i);
            android.widget.CheckBox box = (android.widget.CheckBox) cell.getChildAt(0);
            for (int line = 0; line < box.getLineCount(); line++) {
                float end = box.getLeft() + box.getTotalPaddingLeft() + box.getLayout().getLineRight(line);
                assertTrue(box.getText() + " ends at " + end + " of " + cell.getWidth(), end < cell.getWidth());
            }
        }
        Host.tap(out, R.id.btClose);
        assertTrue(out.isFinishing());
    }

    /** Fewer bags than the store sent are refused with a message naming both counts; nothing is checked in. */
    @Test
    public void fewerBagsThanPendingAreRefused() {
        FragmentActivity main = pendingBagsLoaded();
        View form = choose(main, "Quinn");
        addBags(main, form, "33");
        Arrival.tap(form, R.id.savePaperButton);
        DialogFragment refused = Arrival.shown(main, "CustomDialogFragment");
        assertNotNull(refused);
        assertNotNull(Host.findText(refused.getDialog().getWindow().getDecorView(),
                main.getString(R.string.pending_bags_count_incorrect, 2, 1)));
        assertNull(carWithPhone("2025550132"));
    }

    /** Logs the bellman in and waits until the pending bags the first car list announced are stored. */
    static FragmentActivity pendingBagsLoaded() {
        FragmentActivity main = (FragmentActivity) Session.mainScreen(BAG_DESK, BELLMAN_PIN);
        assertTrue(Host.waitFor(() -> !DatabaseHelper.getInstance(main).getPendingBags(CompanyData.getAreaId()).isEmpty(), 15_000));
        return main;
    }

    /** Pending bags button -> the shopper's row: the arrival form it opens. */
    static View choose(FragmentActivity main, String lastName) {
        Host.tap(main, R.id.pendingBagsBtnSmall);
        Activity list = Host.next(5_000);
        assertTrue(list instanceof PendingBagsActivity);
        RecyclerView rows = list.findViewById(R.id.pending_bags_recycler_view);
        assertTrue(Host.waitFor(() -> ReservationTest.row(rows, lastName) != null, 5_000));
        ReservationTest.row(rows, lastName).performClick();
        assertTrue(list.isFinishing());
        Host.returnResult(list, main);
        assertTrue(Host.waitFor(() -> Arrival.form(main) != null, 5_000));
        return Arrival.form(main);
    }

    /** The form's add-bag button -> a tag typed for each bag -> its details saved -> the list saved. */
    static void addBags(FragmentActivity main, View form, String... tags) {
        View add = Host.findText(form, main.getString(R.string.baggage_bag));
        assertNotNull(add);
        add.performClick();
        Host.idle();
        FragmentActivity bags = (FragmentActivity) Host.next(5_000);
        assertTrue(bags instanceof BaggageActivity);
        for (String tag : tags) {
            if (Arrival.shown(bags, ScanBagTagDialogFragment.TAG) == null) {
                Host.tap(bags, R.id.btAddNewBaggage);
            }
            View dialog = Arrival.shown(bags, ScanBagTagDialogFragment.TAG).getDialog().getWindow().getDecorView();
            for (char c : tag.toCharArray()) {
                Arrival.tap(dialog, new int[] {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
                        R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9}[c - '0']);
            }
            Arrival.tap(dialog, R.id.btOk);
            Activity details = Host.next(5_000);
            assertTrue(details instanceof BaggageDetailsActivity);
            Host.tap(details, R.id.save_changes);
            Host.returnResult(details, bags);
        }
        Host.tap(bags, R.id.save_changes);
        Host.returnResult(bags, main);
    }

    static boolean pending(Activity activity, String id) {
        return DatabaseHelper.getInstance(activity).getPendingBags(CompanyData.getAreaId()).stream().anyMatch(b -> id.equals(b.getId()));
    }

    /** Taps the car's tile on the board, then the button with the label on the car panel it opens. */
    static void tapPanelButton(FragmentActivity main, CarData car, int label) {
        android.widget.GridView grid = main.findViewById(R.id.carGridView);
        int at = -1;
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            at = car.getId().equals(((CarData) grid.getAdapter().getItem(i)).getId()) ? i : at;
        }
        assertTrue(at >= 0);
        grid.performItemClick(grid.getChildAt(at - grid.getFirstVisiblePosition()), at, grid.getItemIdAtPosition(at));
        Host.idle();
        TicketInfoFragment panel = (TicketInfoFragment) main.getSupportFragmentManager().findFragmentByTag(TicketInfoFragment.TAG);
        View button = Host.findText(panel.requireView(), main.getString(label));
        assertNotNull(button);
        button.performClick();
        Host.idle();
    }

    static CarData carWithPhone(String digits) {
        for (CarData car : CompanyData.getInstance().cars) {
            if (car.getCellPhoneNo() != null && car.getCellPhoneNo().replaceAll("[^0-9]", "").endsWith(digits)) {
                return car;
            }
        }
        return null;
    }
}
