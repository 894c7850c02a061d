package k2m.koli.cars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import k2m.koli.R;
import k2m.koli.model.ModelArea;
import k2m.koli.support.Host;

/** A car's ticket transferred to another area from its panel. */
@RunWith(RobolectricTestRunner.class)
public class TransferTicketTest {

    /**
     * The transfer screen offers the other open area; with "notify" on and no message the area
     * can't be picked. Picking it and confirming moves the car on the server and off this area's
     * board; the server keeps the message for the customer.
     */
    @Test
    public void transferCarToOtherArea() {
        Activity main = Cars.mainScreen();
        String id = Cars.park(main, "2351");
        Cars.tapPanelButton(main, "2351", R.string.transfer_ticket);
        Fragment transfer = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("transferFragment");
        assertNotNull(transfer);
        assertNull(Cars.panel(main)); // the pane takes the car panel's place on a phone
        View view = transfer.requireView();
        GridView areas = view.findViewById(R.id.gridViewCompany);
        assertEquals(1, areas.getAdapter().getCount());
        assertEquals("Upper Deck", ((ModelArea) areas.getAdapter().getItem(0)).getName());

        ((EditText) view.findViewById(R.id.etMessage)).setText("");
        ((CheckBox) view.findViewById(R.id.cbNotify)).setChecked(true);
        assertFalse(areas.isEnabled());
        ((EditText) view.findViewById(R.id.etMessage)).setText("Your car waits at the key room.");
        assertTrue(areas.isEnabled());

        areas.performItemClick(areas.getChildAt(0), 0, areas.getItemIdAtPosition(0));
        Host.idle();
        Cars.later(200); // the confirmation is posted with a delay
        Cars.tapIn(Host.dialogWith(main, "Transfer ticket 2351 from this area to Upper Deck?"), main.getString(R.string.yes));
        assertTrue(Host.waitFor(() -> Cars.server("2351", 13) != null, Cars.STEP));
        assertEquals("11", Cars.server("2351", 13).get("sourceAreaId"));
        assertNull(Cars.server("2351"));
        assertTrue(Cars.boardShows(main, "2351", false));
        assertTrue(Cars.messages(id).contains("Your car waits at the key room."));
    }
}
