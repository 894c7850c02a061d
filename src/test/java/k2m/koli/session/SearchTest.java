package k2m.koli.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import k2m.koli.CarData;
import k2m.koli.R;
import k2m.koli.SearchServerActivity;
import k2m.koli.dialog.SearchDialogFragment;
import k2m.koli.support.Host;

/**
 * Search: the board's search button opens the search panel (phone), whose keypad filters the
 * board; its checked-out button searches the server's feed of returned cars.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /** A ticket typed in the panel leaves only that car on the board; a returned car is found on the server, in before out. */
    @Test
    public void ticketFiltersBoardAndReturnedCarIsFoundOnServer() {
        FragmentActivity main = Lot.login(Lot.SHARED, Lot.VALET_PIN);
        assertTrue(Host.waitFor(() -> board(main).contains("5501"), 15_000));

        View panel = openPanel(main);
        type(panel, "5502");
        panel.findViewById(R.id.buttonOK).performClick();
        Host.idle();
        assertEquals(Collections.singletonList("5502"), board(main));

        Host.tap(main, R.id.searchBtn);            // clears the filter
        assertTrue(board(main).containsAll(Arrays.asList("5501", "5502")));
        panel = openPanel(main);
        type(panel, "5509");
        checkedOutButton(panel).performClick();
        Activity results = Host.next(5_000);
        assertTrue(String.valueOf(results), results instanceof SearchServerActivity);
        View list = results.getWindow().getDecorView();
        assertTrue(Host.waitFor(() -> Host.findText(list, "5509") != null, 10_000));
        assertNull(Host.findText(list, "5501"));
        CarData returned = (CarData) ((ListView) results.findViewById(R.id.lvSearch)).getAdapter().getItem(0);
        assertTrue(returned.dateIn < returned.dateOut);
    }

    /** A search nothing matches says so, and the board shows all cars again by itself (after 10 s). */
    @Test
    public void searchWithoutMatchSaysSoAndResetsItself() {
        FragmentActivity main = Lot.login(Lot.SHARED, Lot.VALET_PIN);
        assertTrue(Host.waitFor(() -> board(main).contains("5501"), 15_000));

        View panel = openPanel(main);
        type(panel, "777");
        panel.findViewById(R.id.buttonOK).performClick();
        Host.idle();
        assertTrue(board(main).isEmpty());
        assertNotNull(Host.findText(main.getWindow().getDecorView(), main.getString(R.string.find_no_car)));

        assertTrue(Host.waitFor(() -> board(main).containsAll(Arrays.asList("5501", "5502")), 15_000));
    }

    /** The tickets the board's grid holds (whether scrolled into view or not). */
    private static List<String> board(Activity main) {
        ListAdapter cars = ((GridView) main.findViewById(R.id.carGridView)).getAdapter();
        List<String> tickets = new ArrayList<>();
        for (int i = 0; cars != null && i < cars.getCount(); i++) {
            tickets.add(((CarData) cars.getItem(i)).getTicketNo());
        }
        return tickets;
    }

    private static View openPanel(FragmentActivity main) {
        Host.tap(main, R.id.searchBtn);
        SearchDialogFragment panel = (SearchDialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(SearchDialogFragment.TAG);
        assertNotNull(panel);
        assertNotNull(panel.getDialog());
        return panel.getDialog().getWindow().getDecorView();
    }

    /** Taps the panel's own keypad. */
    private static void type(View panel, String digits) {
        int[] keys = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
                R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};
        for (char c : digits.toCharArray()) {
            panel.findViewById(keys[c - '0']).performClick();
        }
        Host.idle();
    }

    /** The server search for returned cars: the first picture button of the panel's button rows. */
    private static View checkedOutButton(View panel) {
        ViewGroup rows = panel.findViewById(R.id.llSearchButtons);
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                if (row.getChildAt(i) instanceof ImageButton) {
                    return row.getChildAt(i);
                }
            }
        }
        throw new IllegalStateException("no server search button");
    }
}
