package k2m.koli.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import k2m.koli.CompanyData;
import k2m.koli.EnterPinActivity;
import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.model.ModelEmployee;
import k2m.koli.support.Host;
import k2m.koli.support.Session;
import k2m.koli.utils.ConfigDatabaseHelper;
import k2m.koli.utils.SharedPreferencesUtils;
import server.valet.StubServer;

/**
 * J1 offline login: the company data kept while online (ConfigDatabaseHelper) carries the GUID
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
}
