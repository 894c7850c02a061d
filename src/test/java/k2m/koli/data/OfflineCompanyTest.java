package k2m.koli.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import k2m.koli.CompanyData;
import k2m.koli.EnterPinActivity;
import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.dialog.AreaFragment;
import k2m.koli.model.ModelEmployee;
import k2m.koli.support.Host;
import k2m.koli.support.Session;
import k2m.koli.utils.ConfigDatabaseHelper;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.SharedPreferencesUtils;
import server.valet.StubServer;

/**
 * Offline login: the company data kept while online (ConfigDatabaseHelper) carries the GUID
 * screen and the PIN screen when the backend cannot be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineCompanyTest {

    /**
     * Online once up to the board, which keeps the company data; the app starts again during an
     * outage: the lookup of the stored GUID fails on all four servers, the GUID screen takes the
     * kept company, and its employee's PIN logs in offline.
     */
    @Test
    public void unreachableServerFallsBackToKeptCompany() {
        Activity main = Session.mainScreen(Session.VALET_PIN);
        assertTrue(Host.waitFor(() -> SharedPreferencesUtils.readLastOnlineTimestamp(main) > 0, 15_000));
        // what TicketsFragment's timer runs 30 s after the board opens, and every 2 minutes
        ConfigDatabaseHelper.getInstance(main).saveCompanyData();

        StubServer.startOutage("Outage", "The service is down.");
        try {
            Host.boot();
            Activity guid = Host.launch();
            Activity pin = Host.next(20_000);
            assertTrue(String.valueOf(pin) + " / " + Host.lastToast(), pin instanceof EnterPinActivity);
            assertTrue(CompanyData.isOfflineLogin());
            assertEquals(View.VISIBLE, pin.findViewById(R.id.tvoffline).getVisibility());
            assertEquals("123-456-789", CompanyData.getlocGUID());
            assertEquals("Stand-in Garage", CompanyData.getName());
            assertEquals(2, CompanyData.getAreaList().size());
            ModelEmployee valet = null;
            for (ModelEmployee e : CompanyData.getEmployees()) {
                if (e.id == 501) {
                    valet = e;
                }
            }
            assertNotNull(valet);

            Host.typeOnNumpad(pin, Session.VALET_PIN);
            Activity offlineMain = Host.next(20_000);
            assertTrue(String.valueOf(offlineMain), offlineMain instanceof MainScreenActivity);
            assertEquals("501", CompanyData.getEmployeeId());
            assertTrue(CompanyData.isOfflineLogin());
        } finally {
            StubServer.endOutage();
        }
    }

    /**
     * Last online a day ago, the login fails during an outage and the valet declines going
     * offline; once the backend is back, the PIN and the area picked again log in.
     */
    @Test
    public void declinedOfflineLoginLetsThePinLogInAgain() throws Exception {
        FragmentActivity pin = (FragmentActivity) Session.pinScreen("232323232");
        SharedPreferencesUtils.writeLastOnlineTimestamp(pin, DateUtils.getCurrentServerTimeMillis() - 24 * 60 * 60 * 1000L);
        StubServer.startOutage(null, null);
        try {
            pickArea(pin);
            assertTrue(Host.waitFor(() -> pin.getSupportFragmentManager().findFragmentByTag("CustomDialogFragment") != null, 20_000));
            Host.tapInDialog(pin, "CustomDialogFragment", pin.getString(R.string.no));
        } finally {
            StubServer.endOutage();
        }

        Activity main = pickArea(pin);
        assertTrue(String.valueOf(main), main instanceof MainScreenActivity);
    }

    /** The valet's PIN, then "Main Entrance" in the area picker; returns what the PIN screen opens next. */
    private static Activity pickArea(Activity pin) throws Exception {
        Host.typeOnNumpad(pin, Session.VALET_PIN);
        Activity area = Host.next(20_000);
        assertTrue(String.valueOf(area), area instanceof AreaFragment);
        Host.findText(area.getWindow().getDecorView(), "Main Entrance").performClick();
        Host.idle();
        Host.returnResult(area, pin);
        java.lang.reflect.Method postResume = Activity.class.getDeclaredMethod("onPostResume");
        postResume.setAccessible(true);
        postResume.invoke(pin);
        return Host.next(20_000);
    }
}
