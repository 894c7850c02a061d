package k2m.koli.cars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import k2m.koli.R;
import k2m.koli.UpdateCarSpotAndDriverActivity;
import k2m.koli.support.Host;

/** The parking spot asked for when a car's key tag is tapped (the location's key-tag setting). */
@RunWith(RobolectricTestRunner.class)
public class CarSpotTest {

    /**
     * Tapping the car's key tag opens the spot screen; an empty spot is refused, a typed one is
     * kept in capitals without the characters the spot may not hold, reaches the server and shows
     * on the board.
     */
    @Test
    public void keyTagTapAsksForSpot() {
        Activity main = Cars.mainScreen();
        String id = Cars.park(main, "2341");
        Cars.tapKeyTag(main, "TEZKT2341");
        Activity spot = Host.next(5000);
        assertTrue(spot instanceof UpdateCarSpotAndDriverActivity);

        EditText field = spot.findViewById(R.id.etSpot);
        field.setText("");
        Host.tap(spot, R.id.ivOK);
        assertNotNull(Host.dialogWith(spot, main.getString(R.string.required_field)));
        assertTrue(!spot.isFinishing());

        for (char c : "b#7".toCharArray()) {
            field.getText().append(c);
        }
        assertEquals("B7", field.getText().toString());
        Host.tap(spot, R.id.ivOK);
        assertTrue(spot.isFinishing());
        assertTrue(Cars.serverHas("2341", "spot", "B7"));
        assertTrue(Host.waitFor(() -> "B7".equals(Cars.onBoard(id).getSpot()), Cars.STEP));
        assertEquals("1", Cars.server("2341").get("keysIn"));
    }

    /** A double tap on OK saves the spot and closes the screen. */
    @Test
    public void doubleTapOnOkSavesTheSpot() {
        Activity main = Cars.mainScreen();
        Cars.park(main, "2342");
        Cars.tapKeyTag(main, "TEZKT2342");
        Activity spot = Host.next(5000);
        assertTrue(spot instanceof UpdateCarSpotAndDriverActivity);
        ((EditText) spot.findViewById(R.id.etSpot)).setText("C4");
        Host.tap(spot, R.id.ivOK);
        Host.tap(spot, R.id.ivOK);
        assertTrue(spot.isFinishing());
        assertTrue(Cars.serverHas("2342", "spot", "C4"));
    }
}
