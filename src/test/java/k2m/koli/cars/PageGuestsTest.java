/*
 * Drives the board's More → Page screen to text the first group, then checks on the server which
 * car's messages got the text. Two cars are parked and one of them is then requested, so the test
 * can see which of the two the first group reaches.
 */
package k2m.koli.cars;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import k2m.koli.R;
import k2m.koli.support.Host;

/** Paging a group of guests from More → Page (PageCarFragment; the server texts each car of the group). */
@RunWith(RobolectricTestRunner.class)
public class PageGuestsTest {

    /** "Currently parked" (the first group) reaches the parked car of the area, not the requested one. */
    @Test
    public void pageParkedGuests() {
        Activity main = Cars.mainScreen();
        String parked = Cars.park(main, "2362");
        String requested = Cars.park(main, "2363");
        // Requesting 2363 puts it at status 16 on the server, which takes it out of the parked
        // group; only 2362 stays parked.
        Cars.tapPanelButton(main, "2363", R.string.ticket_info_request_car);
        assertTrue(Cars.serverHas("2363", "status", "16"));
        // The car panel is closed before the More button on the board is tapped.
        Cars.closePanel(main);

        Host.tap(main, R.id.moreButton);
        Fragment more = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("more");
        assertNotNull(more);
        more.requireView().findViewById(R.id.pageButton).performClick();
        Host.idle();
        Fragment page = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("pageCar");
        assertNotNull(page);
        View view = page.requireView();
        ((EditText) view.findViewById(R.id.messageEditText)).setText("The garage closes at midnight.");
        view.findViewById(R.id.sendButton).performClick();
        Host.idle();
        // The parked car's messages are awaited first, for up to Cars.STEP. The requested car is
        // checked only after that wait, so its check reads the server after the send has gone
        // through.
        assertTrue(Host.waitFor(() -> Cars.messages(parked).contains("The garage closes at midnight."), Cars.STEP));
        assertFalse(Cars.messages(requested).contains("The garage closes at midnight."));
    }
}
