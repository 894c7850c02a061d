package k2m.koli.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import k2m.koli.EnterPinActivity;
import k2m.koli.R;
import k2m.koli.support.Host;
import k2m.koli.support.Session;
import k2m.koli.utils.Config;
import k2m.koli.utils.SharedPreferencesUtils;

/**
 * Service mode: the host PIN typed on the GUID screen picks the server set (Config's host
 * table) that the location lookup and every later call go to.
 */
@RunWith(RobolectricTestRunner.class)
public class HostSelectionTest {

    private static final String ALPHA = "http://mobilews.test1.parkdesk.example";
    private static final String PRODUCTION = "https://mobilews2.parkdesk.example";

    /** Config is process-wide: the next test starts on the production host, as a new process does. */
    @After
    public void backToProduction() {
        Config.setHostByPIN(Config.HOST_PINS[0][1]);
    }

    /**
     * Logo tap with an empty field, a host PIN, logo again: an unknown or short PIN changes
     * nothing; the Alpha PIN selects the Alpha host, is kept, shows in the version line, and the
     * next location lookup runs against that host and stays on it.
     */
    @Test
    public void hostPinInServiceModeSelectsTheServers() {
        Host.boot();
        Activity guid = Host.launch();
        TextView version = guid.findViewById(R.id.tvVersion);
        TextView field = guid.findViewById(R.id.companyUIDEditText);
        assertEquals(PRODUCTION + "/Vallet2.asmx?WSDL", Config.getWsdl());

        enterHostPin(guid, "9999");
        assertEquals(PRODUCTION, Config.getHost_Url());
        assertEquals(Config.HOST_PINS[0][1], SharedPreferencesUtils.readHostPin(guid));
        guid.findViewById(R.id.buttonClear).performLongClick();
        enterHostPin(guid, "111");
        assertEquals(PRODUCTION, Config.getHost_Url());
        guid.findViewById(R.id.buttonClear).performLongClick();

        Host.tap(guid, R.id.imageLogo);
        assertTrue(version.getText().toString(), version.getText().toString().endsWith("*"));
        Host.typeOnNumpad(guid, Config.HOST_PINS[0][0]);
        Host.tap(guid, R.id.imageLogo);
        assertEquals(ALPHA + "/Vallet2.asmx?WSDL", Config.getWsdl());
        assertEquals(Config.HOST_PINS[0][0], SharedPreferencesUtils.readHostPin(guid));
        assertTrue(Host.lastToast(), Host.lastToast().contains(ALPHA));
        assertTrue(version.getText().toString(), version.getText().toString().endsWith("Alpha"));
        assertEquals("", field.getText().toString());

        Host.typeOnNumpad(guid, Session.GUID);
        Activity pin = Host.next(20_000);
        assertTrue(String.valueOf(pin), pin instanceof EnterPinActivity);
        assertEquals(ALPHA, Config.getHost_Url());
        assertEquals(ALPHA + "/GetCarListCommon5.ashx?", Config.getCarListCommon5());
    }

    /** Service mode, a PIN typed on the keypad, logo again. */
    private static void enterHostPin(Activity guid, String pin) {
        Host.tap(guid, R.id.imageLogo);
        Host.typeOnNumpad(guid, pin);
        Host.tap(guid, R.id.imageLogo);
        assertNull(Host.next(0));
    }
}
