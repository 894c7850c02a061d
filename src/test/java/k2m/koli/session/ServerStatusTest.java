package k2m.koli.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import k2m.koli.R;
import k2m.koli.dialog.ServerStatusDialogFragment;
import k2m.koli.support.Host;
import server.valet.StubServer;

/**
 * Server status: when the car list fails the app asks the status service for a notice; the
 * online sign on the board turns into the notice's sign, and tapping it shows the notice.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerStatusTest {

    /** An outage notice of the status service is shown from the board, and goes with the outage. */
    @Test
    public void outageNoticeIsShownUntilServerIsBack() {
        FragmentActivity main = Lot.login(Lot.SHARED, Lot.VALET_PIN);
        View sign = main.findViewById(R.id.online_state_ico);

        StubServer.startOutage("Planned maintenance", "Back at &lt;b&gt;6 pm&lt;/b&gt;");
        try {
            assertTrue(Lot.waitFor(() -> background(sign) == R.drawable.info1_red, 20_000));
            sign.performClick();
            View dialog = statusDialog(main);
            assertNotNull(Host.findText(dialog, "Planned maintenance"));
            assertEquals("Back at 6 pm", ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
            assertTrue(dialog.findViewById(R.id.ivInternetConnection).isEnabled());
            assertFalse(dialog.findViewById(R.id.ivDatabaseConnection).isEnabled());
        } finally {
            StubServer.endOutage();
        }
        assertTrue(Lot.waitFor(() -> background(sign) == R.drawable.light_image_wifi, 20_000));
    }

    /** Without a notice the sign shows the device offline, and its dialog says so with both links down. */
    @Test
    public void outageWithoutNoticeShowsOffline() {
        FragmentActivity main = Lot.login(Lot.SHARED, Lot.VALET_PIN);
        View sign = main.findViewById(R.id.online_state_ico);

        StubServer.startOutage(null, null);
        try {
            assertTrue(Lot.waitFor(sign::isSelected, 20_000));
            assertEquals(R.drawable.light_image_wifi, background(sign));
            sign.performClick();
            View dialog = statusDialog(main);
            assertEquals(main.getString(R.string.offline_message),
                    ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
            assertFalse(dialog.findViewById(R.id.ivInternetConnection).isEnabled());
            assertFalse(dialog.findViewById(R.id.ivDatabaseConnection).isEnabled());
        } finally {
            StubServer.endOutage();
        }
        assertTrue(Lot.waitFor(() -> !sign.isSelected(), 20_000));
    }

    private static int background(View view) {
        return view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** The status dialog's view, once it is shown. */
    private static View statusDialog(FragmentActivity main) {
        View[] found = new View[1];
        assertTrue(Lot.waitFor(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof ServerStatusDialogFragment && ((ServerStatusDialogFragment) f).getDialog() != null) {
                    found[0] = ((ServerStatusDialogFragment) f).getDialog().getWindow().getDecorView();
                    return true;
                }
            }
            return false;
        }, 5_000));
        return found[0];
    }
}
