/*
 * Robolectric test of the bulk payment search screen. It logs in at the hotel, boards ticket 3003,
 * and starts the screen by intent. It then searches twice and checks the count label, which reads
 * selected/matched. Finally it selects all rows and compares the total payment label against the
 * amounts left on the three cars, formatted for display.
 */
package k2m.koli.shift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import k2m.koli.BulkPaymentSearchActivity;
import k2m.koli.CompanyData;
import k2m.koli.R;
import k2m.koli.support.Host;
import k2m.koli.utils.PriceUtils;

/** Bulk payment search (its More button is always hidden; started as that button would). */
@RunWith(RobolectricTestRunner.class)
public class BulkPaymentSearchTest {

    /** A search lists the matching parked cars; selecting all sums what they still owe. */
    @Test
    public void searchesCarsAndTotalsTheSelection() {
        FragmentActivity main = Steps.login(Steps.HOTEL, Steps.HOTEL_PIN);
        Steps.board(main, "3003");
        main.startActivity(new Intent(main, BulkPaymentSearchActivity.class));
        Activity search = Host.next(5_000);
        ((EditText) search.findViewById(R.id.etSearch)).setText("204");
        Host.tap(search, R.id.btSearch);
        TextView count = search.findViewById(R.id.tvTotalCars);
        // The search for "204" matches one car and none is selected yet, so the label reads "0/1".
        assertEquals("0/1", count.getText().toString());

        ((EditText) search.findViewById(R.id.etSearch)).setText("HT");
        Host.tap(search, R.id.btSearch);
        // The count label and the list adapter must agree: both show three matches for "HT".
        assertEquals("0/3", count.getText().toString());
        assertEquals(3, ((ListView) search.findViewById(R.id.lvSearch)).getAdapter().getCount());
        ((CheckBox) search.findViewById(R.id.cbSelectAll)).setChecked(true);
        // This lets the select-all change reach the count and total labels before they are read.
        Host.idle();
        assertEquals("3/3", count.getText().toString());
        // The expected total is summed from each car's amount left in CompanyData rather than
        // written as a number, so the test follows the car data.
        int owed = 0;
        for (String ticket : new String[]{"3001", "3002", "3003"}) {
            owed += CompanyData.getCarByTicket(ticket).getAmountLeft();
        }
        // A zero total would let a blank or zero label pass, so a positive sum is required first.
        assertTrue(owed > 0);
        assertEquals(PriceUtils.INSTANCE.priceToDisplay(owed), ((TextView) search.findViewById(R.id.tvTotalPayment)).getText().toString());
    }
}
