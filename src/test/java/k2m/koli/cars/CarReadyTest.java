package k2m.koli.cars;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import k2m.koli.CompanyData;
import k2m.koli.R;
import k2m.koli.support.Host;

/** A requested car marked ready from its panel. */
@RunWith(RobolectricTestRunner.class)
public class CarReadyTest {

    /** "Car ready" shows the location's ready text; Send tells the server, and the board's car turns ready. */
    @Test
    public void markCarReady() {
        Activity main = Cars.mainScreen();
        String id = Cars.park(main, "2311");
        Cars.tapPanelButton(main, "2311", R.string.ticket_info_request_car);
        assertTrue(Cars.serverHas("2311", "status", "16"));
        assertTrue(Host.waitFor(() -> "16".equals(Cars.onBoard(id).getvALDictCarStatusId()), Cars.STEP));

        Cars.tapPanelButton(main, "2311", R.string.car_ready);
        DialogFragment ready = Cars.dialog(main, "dialogMarkAsReady");
        assertNotNull(ready);
        // the location's text, once
        assertNotNull(Host.findText(ready.getDialog().getWindow().getDecorView(), CompanyData.getCarReadyMsg()));
        Cars.tapIn(ready, main.getString(R.string.send));
        assertTrue(Cars.serverHas("2311", "ready", "1"));
        assertTrue(Host.waitFor(() -> Cars.onBoard(id).isReady(), Cars.STEP));
    }
}
