package k2m.koli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import k2m.koli.support.Host;
import k2m.koli.support.Session;

/** The start flow against the stand-in backend: location by GUID, PIN login, logout, board. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    /** The typed GUID finds the location and the PIN screen opens with its employees. */
    @Test
    public void guidFindsLocationAndOpensPinScreen() {
        Activity pin = Session.pinScreen(Session.GUID);
        assertTrue(pin instanceof EnterPinActivity);
        assertEquals("123-456-789", CompanyData.getlocGUID());
        assertEquals("Stand-in Garage", CompanyData.getName());
        assertEquals(2, CompanyData.getAreaList().size());
    }

    /** An unknown GUID and an expired location are refused on the GUID screen. */
    @Test
    public void unknownAndExpiredGuidsAreRefused() {
        Host.boot();
        Activity guidScreen = Host.launch();
        Host.typeOnNumpad(guidScreen, "111222333");
        assertTrue(Host.waitFor(() -> Host.lastToast() != null, 10_000));
        assertTrue(Host.lastToast(), Host.lastToast().contains("111-222-333"));
        assertNull(Host.next(0));

        Host.tap(guidScreen, R.id.buttonClear);
        guidScreen.findViewById(R.id.buttonClear).performLongClick();
        Host.typeOnNumpad(guidScreen, Session.EXPIRED_GUID);
        String expired = Host.app().getString(R.string.service_expired);
        assertTrue(Host.waitFor(() -> expired.equals(Host.lastToast()), 10_000));
        assertNull(Host.next(0));
    }

    /** The employee's PIN logs in and the main screen opens for that employee. */
    @Test
    public void pinLogsInToMainScreen() {
        Activity main = Session.mainScreen(Session.VALET_PIN);
        assertTrue(main instanceof MainScreenActivity);
        assertEquals("501", CompanyData.getEmployeeId());
        assertEquals(11, CompanyData.getAreaId());
    }

    /** A PIN no employee has is refused after the location is read again; the PIN screen stays. */
    @Test
    public void wrongPinIsRefused() {
        FragmentActivity pin = (FragmentActivity) Session.pinScreen(Session.GUID);
        Host.typeOnNumpad(pin, "9999");
        assertTrue(Host.waitFor(() -> pin.getSupportFragmentManager().findFragmentByTag("CustomDialogFragment") != null, 10_000));
        assertNull(Host.next(0));
        assertTrue(pin instanceof EnterPinActivity);
        assertTrue(!pin.isFinishing());
    }

    /** Logging out (button, then Yes) returns to the GUID screen. */
    @Test
    public void logoutReturnsToGuidScreen() {
        FragmentActivity main = (FragmentActivity) Session.mainScreen(Session.VALET_PIN);
        Host.tap(main, R.id.clockOutButton);
        Host.tapInDialog(main, "logoutDialog", main.getString(R.string.yes));
        Activity next = Host.next(10_000);
        assertNotNull(next);
        assertTrue(next instanceof EnterGuidActivity);
        assertTrue(main.isFinishing());
    }

    /** The ticket board shows the cars of the location's car-list feed. */
    @Test
    public void boardShowsTheFeedsCars() {
        Activity main = Session.mainScreen(Session.VALET_PIN);
        View board = main.getWindow().getDecorView();
        assertTrue(Host.waitFor(() -> Host.findText(board, "1001") != null, 15_000));
        assertNotNull(Host.findText(board, "1002"));
        assertNotNull(Host.findText(board, "1003"));
    }

    /** A car its customer requested sounds the board's alert (sound and vibration) for a valet who has them on. */
    @Test
    public void requestedCarSoundsTheAlert() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Uri sound = Uri.parse("android.resource://" + Host.app().getPackageName() + "/2131492865");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.app(), sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Activity main = Session.mainScreen("282828282", "2828");
        Vibrator vibrator = main.getSystemService(Vibrator.class);
        assertTrue(Host.waitFor(() -> MainScreenActivity.rehonk != null && shadowOf(vibrator).getMilliseconds() == 200
                && players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED), 15_000));
    }
}
