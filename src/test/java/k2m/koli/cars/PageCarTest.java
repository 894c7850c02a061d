package k2m.koli.cars;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import k2m.koli.R;
import k2m.koli.TextCarActvity;
import k2m.koli.support.Host;

/** Texting a car's customer from its panel (the server sends the SMS) and reading the car's messages. */
@RunWith(RobolectricTestRunner.class)
public class PageCarTest {

    /** Send stays off until there is text; the text sent reaches the server and shows in the car's messages when the page screen opens again. */
    @Test
    public void pageCarAndReadItsMessages() {
        Activity main = Cars.mainScreen();
        String id = Cars.park(main, "2361");
        Cars.tapPanelButton(main, "2361", R.string.page_car);
        Activity page = Host.next(5000);
        assertTrue(page instanceof TextCarActvity);
        assertFalse(page.findViewById(R.id.sendButton).isEnabled());
        ((EditText) page.findViewById(R.id.messageEditText)).setText("Your car is at the front door.");
        Host.tap(page, R.id.sendButton);
        assertTrue(page.isFinishing());
        assertTrue(Host.waitFor(() -> Cars.messages(id).contains("Your car is at the front door."), Cars.STEP));

        Cars.tapPanelButton(main, "2361", R.string.page_car);
        Activity again = Host.next(5000);
        assertTrue(Host.waitFor(() -> Host.findText(again.findViewById(R.id.lvMessages), "Your car is at the front door.") != null, Cars.STEP));
    }
}
