/*
 * Drives the arrival report under Robolectric: each test logs in to the airport location, calls
 * Steps.board with ticket 4004, opens the report from the More menu, then reads the RecyclerView's
 * attached child rows by index. Group rows are addressed by position, so the assertions rely on
 * the report's order, oldest return date first and undated cars last. Clicking a group's header
 * shows its car list, and clicking a car row opens a details dialog. Steps.later(100) after each
 * change lets the list lay out before its children are read.
 */
package k2m.koli.shift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import k2m.koli.ArrivalReportActivity;
import k2m.koli.R;
import k2m.koli.dialog.CarInfoDialogFragment;
import k2m.koli.support.Host;

/**
 * Arrival report of an airport (Stand-in Arena: 4001 and 4002 come back on 2030-02-01, 4003
 * was due 2024-03-01, 4004 has no return date).
 */
@RunWith(RobolectricTestRunner.class)
public class ArrivalReportTest {

    /**
     * More → Arrival report groups the parked cars by return date (oldest first, no date
     * last); a group opens to its cars by return time, and a car opens its details.
     */
    @Test
    public void groupsCarsByReturnDateAndShowsACar() {
        FragmentActivity main = Steps.login(Steps.ARENA, Steps.ARENA_PIN);
        Steps.board(main, "4004");
        Steps.more(main, R.id.arrivalReportButton);
        FragmentActivity report = (FragmentActivity) Host.next(5_000);
        assertTrue(report instanceof ArrivalReportActivity);
        RecyclerView groups = report.findViewById(R.id.arrival_report_recycler_view);
        // getChildCount and getChildAt see only rows the RecyclerView has attached, so the rows
        // need this pause before they are counted.
        Steps.later(100);
        assertEquals(3, groups.getChildCount());
        // Counts 1, 2 and 1 follow from the return dates: the overdue date holds 4003, the next
        // date holds 4001 and 4002, and the undated group holds 4004.
        assertEquals("1", count(groups, 0));
        assertEquals("2", count(groups, 1));
        assertEquals("1", count(groups, 2));
        assertEquals(report.getString(R.string.na), ((TextView) groups.getChildAt(2).findViewById(R.id.item_return_date)).getText().toString());

        groups.getChildAt(1).findViewById(R.id.item_header).performClick();
        Steps.later(100);
        ViewGroup cars = groups.getChildAt(1).findViewById(R.id.item_cars);
        assertTrue(cars.isShown());
        List<String> tickets = new ArrayList<>();
        View row4001 = null;
        for (int i = 0; i < cars.getChildCount(); i++) {
            TextView ticket = cars.getChildAt(i).findViewById(R.id.car_ticket);
            // Rows without a ticket view, or with other text, are skipped, so only car tickets are
            // collected, in display order.
            if (ticket != null && ticket.getText().toString().startsWith("400")) {
                tickets.add(ticket.getText().toString());
                // Keeps 4001's row for the click below; ordering by return time puts 4002 ahead of
                // it.
                row4001 = "4001".contentEquals(ticket.getText()) ? cars.getChildAt(i) : row4001;
            }
        }
        assertEquals(List.of("4002", "4001"), tickets);

        // The assertion above has already shown that 4001 is listed, so row4001 is set here.
        row4001.performClick();
        Host.idle();
        View details = Steps.dialog(report, CarInfoDialogFragment.class);
        assertNotNull(details);
        assertTrue(((TextView) details.findViewById(R.id.car_gate)).getText().toString().contains("B4"));
        assertTrue(((TextView) details.findViewById(R.id.car_flight_number)).getText().toString().contains("LO 281"));
    }

    /** Opening another date's group closes the group that was open. */
    @Test
    public void openingAGroupClosesTheOpenOne() {
        FragmentActivity main = Steps.login(Steps.ARENA, Steps.ARENA_PIN);
        Steps.board(main, "4004");
        Steps.more(main, R.id.arrivalReportButton);
        FragmentActivity report = (FragmentActivity) Host.next(5_000);
        RecyclerView groups = report.findViewById(R.id.arrival_report_recycler_view);
        Steps.later(100);
        groups.getChildAt(1).findViewById(R.id.item_header).performClick();
        Steps.later(100);
        assertTrue(groups.getChildAt(1).findViewById(R.id.item_cars).isShown());

        // Group 1 is open from the step above; opening group 0 must close it.
        groups.getChildAt(0).findViewById(R.id.item_header).performClick();
        Steps.later(100);
        assertTrue(groups.getChildAt(0).findViewById(R.id.item_cars).isShown());
        assertFalse(groups.getChildAt(1).findViewById(R.id.item_cars).isShown());
    }

    /**
     * The position is a child index among attached rows, and it must be opened by the caller's
     * layout wait.
     */
    private static String count(RecyclerView groups, int position) {
        return ((TextView) groups.getChildAt(position).findViewById(R.id.item_count)).getText().toString();
    }
}
