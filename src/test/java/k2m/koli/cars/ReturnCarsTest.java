package k2m.koli.cars;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import k2m.koli.R;
import k2m.koli.SearchServerActivity;
import k2m.koli.support.Host;

/** Returning a car that is out (will come back) as the car status report does. */
@RunWith(RobolectricTestRunner.class)
public class ReturnCarsTest {

    /** A will-come-back car found with the server search is removed: the server has it returned and the list drops it. */
    @Test
    public void removeWillComeBackCar() {
        Activity main = Cars.mainScreen();
        Cars.park(main, "2381");
        Cars.tapPanelButton(main, "2381", R.string.will_come_back);
        Cars.tapIn(Cars.dialog(main, "dialogWillComeBack"), main.getString(R.string.yes));
        assertTrue(Cars.serverHas("2381", "status", "32"));

        Activity search = Host.start(new SearchServerActivity.SearchServerActivityIntent(main, "2381", 2));
        ListView list = search.findViewById(R.id.lvSearch);
        assertTrue(Host.waitFor(() -> Host.findText(list, "2381") != null, Cars.STEP));
        View row = list.getChildAt(0);
        row.findViewById(R.id.btRemove).performClick();
        Host.idle();
        Cars.tapIn(Host.dialogWith(search, search.getString(R.string.yes)), search.getString(R.string.yes));
        assertTrue(Cars.serverHas("2381", "status", "1"));
        assertTrue(Host.waitFor(() -> Host.findText(list, "2381") == null, Cars.STEP));
    }
}
