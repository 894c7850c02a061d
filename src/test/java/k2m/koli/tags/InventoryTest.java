package k2m.koli.tags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import k2m.koli.BagInventoryActivity;
import k2m.koli.CarData;
import k2m.koli.CarInventoryActivity;
import k2m.koli.ChangeTEZCodeActivity;
import k2m.koli.CompanyData;
import k2m.koli.R;
import k2m.koli.TEZTicketInventoryActivity;
import k2m.koli.TicketInfoFragment;
import k2m.koli.dialog.NewArrivalDialogFragment;
import k2m.koli.model.ModelTEZTicketInventory;
import k2m.koli.support.Host;
import k2m.koli.utils.DatabaseHelper;

/** Inventories walked with NFC: TEZ tickets (and a car's TEZ code), cars, bags. */
@RunWith(RobolectricTestRunner.class)
public class InventoryTest {

    @After
    public void tearDown() {
        Tower.screensGone();
    }

    /**
     * TEZ tickets scanned on the inventory screen (a ticket twice counts once) are saved to
     * the location; the board's next car list has the app fetch the location's inventory, which lists them.
     */
    @Test
    public void tezInventorySavesNewTickets() {
        FragmentActivity main = Tower.valet();
        Activity screen = Tower.utility(main, R.id.btTEZTicketInventory);
        assertTrue(screen instanceof TEZTicketInventoryActivity);
        Nfc.tap(screen, Nfc.text("TEZTICKETQX26"));
        Nfc.tap(screen, Nfc.text("TEZTICKETQX26"));
        assertEquals(String.format(screen.getString(R.string.tezticket_inventory_ticket_already_scanned), "QX26"), Host.lastToast());
        Nfc.tap(screen, Nfc.text("TEZKT2601"));
        assertEquals(screen.getString(R.string.tezticket_inventory_wrong_ticket), Host.lastToast());
        Nfc.tap(screen, null);
        assertEquals(screen.getString(R.string.tezticket_inventory_ticket_empty), Host.lastToast());
        GridView grid = screen.findViewById(R.id.gvInventory);
        assertEquals(1, grid.getAdapter().getCount());

        Host.tap(screen, R.id.btnSave);
        assertTrue(Host.waitFor(screen::isFinishing, 10_000));
        assertTrue(Host.waitFor(() -> {
            for (ModelTEZTicketInventory t : DatabaseHelper.getInstance(main).getTEZTicketList()) {
                if ("QX26".equals(t.getTezTicket())) return true;
            }
            return false;
        }, 20_000));
    }

    /**
     * Changing a car's TEZ code (as the arrival screen's edit opens it): the current code, a
     * numeric code and another car's card are refused; a new card needs a logged-in PIN before
     * Done hands it back.
     */
    @Test
    public void changeTezCodeTakesOnlyAFreeCardAndAValidPin() {
        Tower.valet();
        Intent intent = new Intent(Host.app(), ChangeTEZCodeActivity.class)
                .putExtra("KEY_OLD_CODE", "OLD9").putExtra("KEY_CAR_ID", "62001")
                .putExtra("INTENT_EXTRA_CHECK_IS_USER_LOGGED", true);
        FragmentActivity screen = (FragmentActivity) Host.start(intent);
        TextView newCode = screen.findViewById(R.id.tvNewCode);
        Nfc.tap(screen, Nfc.text("TEZTICKETOLD9"));
        assertEquals(screen.getString(R.string.incorrect_sticker_type), Host.lastToast());
        Nfc.tap(screen, Nfc.text("TEZTICKET4455"));
        assertEquals(screen.getString(R.string.incorrect_sticker_type), Host.lastToast());
        Nfc.tap(screen, Nfc.text("TEZTICKETTWAB"));
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("CustomDialogFragment"));
        assertEquals(View.GONE, screen.findViewById(R.id.llNewCode).getVisibility());

        Nfc.tap(screen, Nfc.text("TEZTICKETNEW7"));
        assertEquals("NEW7", newCode.getText().toString());
        View done = screen.findViewById(R.id.btOK);
        Host.typeOnNumpad(screen, "9999");
        assertFalse(done.isEnabled());
        Host.typeOnNumpad(screen, Tower.VALET_PIN);
        assertTrue(done.isEnabled());
        done.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("NEW7", shadowOf(screen).getResultIntent().getStringExtra("KEY_NEW_CODE"));
    }

    /**
     * A car checked in with a TEZ card, then its tile -> Edit -> a new card -> PIN -> Done ->
     * Save: the car has the new code and keeps its check-in time.
     */
    @Test
    public void tezCodeOfAParkedCarIsChanged() {
        FragmentActivity main = Tower.valet();
        Nfc.tap(main, Nfc.text("TEZTICKETED50"));
        assertTrue(Host.waitFor(() -> form(main) != null, 5_000));
        ((TextView) form(main).findViewById(R.id.ticketEditText)).setText("2650");
        form(main).findViewById(R.id.savePaperButton).performClick();
        assertTrue(Host.waitFor(() -> CompanyData.getCarByTicket("2650") != null && CompanyData.getCarByTicket("2650").getIdAsInt() > 0, 15_000));
        assertTrue(Host.waitFor(() -> form(main) == null, 5_000));
        long checkIn = CompanyData.getCarByTicket("2650").dateInUtcTimestamp;

        Tower.tapPanelButton(main, "2650", R.string.edit);
        assertTrue(Host.waitFor(() -> form(main) != null, 5_000));
        Nfc.tap(main, Nfc.text("TEZTICKETED51"));
        Activity change = Host.next(5_000);
        assertTrue(change instanceof ChangeTEZCodeActivity);
        Host.typeOnNumpad(change, Tower.VALET_PIN);
        Host.tap(change, R.id.btOK);
        Host.returnResult(change, main);
        form(main).findViewById(R.id.savePaperButton).performClick();
        Host.idle();
        assertTrue(Host.waitFor(() -> form(main) == null, 10_000));
        assertEquals("ED51", CompanyData.getCarByTicket("2650").getTezCardAlphaCode());
        assertEquals(checkIn, CompanyData.getCarByTicket("2650").dateInUtcTimestamp);
    }

    /** On a phone, the TEZ card of a parked car held to the board opens that car's details. */
    @Test
    @Config(qualifiers = "w411dp-h731dp")
    public void tezCardOfAParkedCarOpensItsDetailsOnAPhone() {
        FragmentActivity main = Tower.valet();
        Nfc.tap(main, Nfc.text("TEZTICKETTWAB"));
        TicketInfoFragment details = (TicketInfoFragment) main.getSupportFragmentManager().findFragmentByTag(TicketInfoFragment.TAG);
        assertNotNull(details);
        assertEquals("62002", TicketInfoFragment.getCarData().getId());
    }

    private static View form(FragmentActivity main) {
        DialogFragment form = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(NewArrivalDialogFragment.TAG);
        return form == null || form.getDialog() == null || !form.getDialog().isShowing() ? null : form.getDialog().getWindow().getDecorView();
    }

    /**
     * Walking the lot: a key tag and a TEZ card mark their cars found; a car tapped in the
     * list is returned, and the server has it checked out.
     */
    @Test
    public void carInventoryFindsCarsAndReturnsOne() {
        FragmentActivity main = Tower.valet();
        FragmentActivity screen = (FragmentActivity) Tower.utility(main, R.id.btCarInventory);
        assertTrue(screen instanceof CarInventoryActivity);
        GridView grid = screen.findViewById(R.id.gvInventory);
        int all = grid.getAdapter().getCount();
        Nfc.tap(screen, Nfc.text("TEZKT2601"));
        Nfc.tap(screen, Nfc.text("TEZTICKETTWAB"));
        assertEquals(all - 2, grid.getAdapter().getCount());
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            assertFalse(((CarData) grid.getAdapter().getItem(i)).getTicketNo().matches("2601|2602"));
        }

        int at = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if ("2603".equals(((CarData) grid.getAdapter().getItem(i)).getTicketNo())) at = i;
        }
        grid.getChildAt(at - grid.getFirstVisiblePosition()).performClick();
        Host.idle();
        Host.tapInDialog(screen, "CustomDialogFragment", screen.getString(R.string.yes));
        assertTrue(Host.waitFor(() -> grid.getAdapter().getCount() == all - 3, 10_000));
        assertEquals("1", Tower.server("62003", "status"));
    }

    /** A foreign sticker is refused; a key tag of no parked car starts its check-in. */
    @Test
    public void carInventoryRefusesForeignStickersAndChecksInUnknownKeys() {
        FragmentActivity screen = (FragmentActivity) Tower.utility(Tower.valet(), R.id.btCarInventory);
        Nfc.tap(screen, new NdefMessage(NdefRecord.createMime("text/plain", new byte[]{1})));
        assertEquals(screen.getString(R.string.incorrect_sticker), Host.lastToast());
        Nfc.tap(screen, Nfc.text("TEZKT2677"));
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag(NewArrivalDialogFragment.TAG));
    }

    /**
     * A bellman's bag inventory lists the bags of the parked cars; a bag tag marks its bag
     * found; other stickers are refused.
     */
    @Test
    public void bagInventoryMarksScannedBagsFound() {
        FragmentActivity main = Tower.bellman();
        Activity screen = Tower.utility(main, R.id.btBagInventory);
        assertTrue(screen instanceof BagInventoryActivity);
        RecyclerView list = screen.findViewById(R.id.rvBagInventory);
        int bags = list.getAdapter().getItemCount();
        assertTrue(bags >= 2);
        Nfc.tap(screen, Nfc.text("TEZBT81"));
        assertEquals(bags - 1, list.getAdapter().getItemCount());
        Nfc.tap(screen, Nfc.text("TEZKT2601"));
        assertEquals(screen.getString(R.string.incorrect_sticker), Host.lastToast());
        assertEquals(bags - 1, list.getAdapter().getItemCount());
    }
}
