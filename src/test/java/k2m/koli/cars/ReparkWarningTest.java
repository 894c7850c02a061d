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

/** A re-park warning sent from the car panel. */
@RunWith(RobolectricTestRunner.class)
public class ReparkWarningTest {

    /** The warning dialog shows the location's re-park text; Send has the server text it to the car's customer. */
    @Test
    public void sendReparkWarning() {
        Activity main = Cars.mainScreen();
        String id = Cars.park(main, "2331");
        Cars.tapPanelButton(main, "2331", R.string.header_repark_warning);
        DialogFragment warning = Cars.dialog(main, "reparkWarningFramgent");
        assertNotNull(warning);
        String text = CompanyData.getReparkWarningMsg();
        assertNotNull(Host.findText(warning.requireView(), text));
        warning.requireView().findViewById(R.id.sendButton).performClick();
        Host.idle();
        assertTrue(Host.waitFor(() -> Cars.messages(id).contains(text), Cars.STEP));
    }
}
