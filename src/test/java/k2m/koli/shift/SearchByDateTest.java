/*
 * Robolectric test of the search-by-date screen. It logs in at the hotel, boards 3002, and opens
 * the screen from the More menu. It checks that the groups are headed by the two checkout dates,
 * with the past one in red. It then pages 3002 from its row, picks tomorrow in the date picker,
 * and confirms that the overdue date leaves the list. Last, it presses back and polls CompanyData
 * until 3002's checkout timestamp formats to the picked day.
 */
package k2m.koli.shift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.R;
import k2m.koli.SearchByDateActivity;
import k2m.koli.dialog.DatePickerDialog;
import k2m.koli.support.Host;
import k2m.koli.utils.DateUtils;

/**
 * Cars by hotel checkout date (Stand-in Hotel: 3001 leaves 01/16/2030, 3002 was due to
 * leave 05/01/2024, 3003 has no checkout date).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchByDateTest {

    /**
     * More → Search by date groups the cars by checkout date, an overdue date in red; a new
     * checkout date picked for the overdue car is saved to the server when the screen closes.
     */
    @Test
    public void overdueCheckoutGetsANewDate() {
        FragmentActivity main = Steps.login(Steps.HOTEL, Steps.HOTEL_PIN);
        Steps.board(main, "3002");
        Steps.more(main, R.id.checkoutDateSearchButton);
        FragmentActivity byDate = (FragmentActivity) Host.next(5_000);
        assertTrue(byDate instanceof SearchByDateActivity);
        ExpandableListView list = byDate.findViewById(R.id.lvSearch);
        Host.idle();
        // Finding the header text by value also gives the view whose colour is checked next.
        TextView overdue = Host.findText(list, "05/01/2024");
        assertNotNull(overdue);
        assertEquals(Color.RED, overdue.getCurrentTextColor());
        assertNotNull(Host.findText(list, "01/16/2030"));
        // Only the two dated cars form groups, so the car without a checkout date adds no group.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());

        // Rows exist only inside an expanded group, so 3002's row is found after group 0 is
        // expanded.
        list.expandGroup(0);
        Host.idle();
        View row = Host.findText(list, "3002");
        // The loop climbs from the ticket text to the first ancestor containing the page button,
        // since findViewById searches descendants.
        while (row.findViewById(R.id.btPageCar) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.btPageCar).performClick();
        Host.idle();
        // The date is the location's current time plus 86,400,000 ms, with fields read in UTC. For
        // example, 2030-01-15 23:00 UTC gives year 2030, month index 0 and day 16.
        Calendar next = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        next.setTimeInMillis(DateUtils.getCurrentLocationTimeMillis() + 24 * 3600_000L);
        View picker = Steps.dialog(byDate, DatePickerDialog.class);
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DAY_OF_MONTH));
        picker.findViewById(R.id.btOk).performClick();
        Host.idle();
        // Once the date is picked, the past date is gone from the list.
        assertNull(Host.findText(list, "05/01/2024"));

        // Closing the screen is what sends the new date, so the server copy is checked only after
        // this.
        byDate.onBackPressed();
        // Both the picked day and the saved timestamp go through the same formatter, so both sides
        // use one time zone.
        SimpleDateFormat day = DateUtils.getSimpleDateFormat("yyyy-MM-dd");
        String wanted = day.format(next.getTime());
        // The car can be null while the list reloads; polling gives up after 25 seconds.
        assertTrue(Host.waitFor(() -> {
            CarData car = CompanyData.getCarByTicket("3002");
            return car != null && wanted.equals(day.format(new Date(car.hotelCheckoutTimeUtcTimestamp)));
        }, 25_000));
    }
}
