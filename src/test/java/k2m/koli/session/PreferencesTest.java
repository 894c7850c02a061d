package k2m.koli.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import k2m.koli.CompanyData;
import k2m.koli.R;
import k2m.koli.ValetPreferences;
import k2m.koli.dialog.SpotFilterDialog;
import k2m.koli.support.Host;
import k2m.koli.utils.Config;
import k2m.koli.utils.SharedPreferencesUtils;

/** Preferences: More -> Preferences (ValetPreferences with its MyPreferenceFragment). */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /**
     * Turning car requests off is saved on the server (SaveEnableCarRequest): the board's
     * car-request sign turns red, and the option the server then hands out is "off".
     */
    @Test
    public void carRequestsTurnedOffOnServerAndBoard() {
        FragmentActivity main = Lot.login(Lot.SHARED, Lot.VALET_PIN);

        Activity prefs = open(main);
        choose(prefs, "enable_car_request", "0");
        Host.tap(prefs, R.id.ivOK);
        assertTrue(prefs.isFinishing());

        assertTrue(Host.waitFor(() -> !CompanyData.isCurrentEnableCarRequest(), 10_000));
        ImageView sign = main.findViewById(R.id.ivCarRequest);
        assertEquals(R.drawable.hand_red, shadowOf(sign.getDrawable()).getCreatedFromResId());
        // the configuration the server flags as changed comes back with the option chosen
        assertTrue(Host.waitFor(() -> CompanyData.getCarRequestOption() == 0, 15_000));
        Activity again = open(main);
        assertEquals("Disabled", preference(again, "enable_car_request").getSummary().toString());

        // "by request count", with the screen left and gone before its answer is taken
        ListPreference request = preference(again, "enable_car_request");
        request.getOnPreferenceChangeListener().onPreferenceChange(request, "2");
        again.findViewById(R.id.ivOK).performClick();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(again);
        Host.backgroundDone();
        assertTrue(Host.waitFor(() -> CompanyData.getCarRequestOption() == 2, 15_000));
    }

    /**
     * Picking "Spots starting with..." for the cars list asks for the spots' start; cancelling
     * that dialog keeps the mode picked before, on screen and as stored with OK.
     */
    @Test
    public void cancelledSpotFilterKeepsTheCarsListMode() {
        FragmentActivity main = Lot.login(Lot.SHARED, Lot.VALET_PIN);
        Activity prefs = open(main);
        ListPreference cars = preference(prefs, "all_cars");

        choose(prefs, "all_cars", "2");
        Activity spot = Host.next(5_000);
        assertTrue(String.valueOf(spot), spot instanceof SpotFilterDialog);
        ((EditText) spot.findViewById(R.id.et_spot)).setText("b");
        Host.tap(spot, R.id.btDone);
        Host.returnResult(spot, prefs);
        assertEquals("2", cars.getValue());
        assertTrue(cars.getSummary().toString(), cars.getSummary().toString().contains("B"));

        choose(prefs, "all_cars", "0");
        choose(prefs, "all_cars", "2");
        spot = Host.next(5_000);
        Host.tap(spot, R.id.ivAvatar);
        Host.returnResult(spot, prefs);

        assertEquals("0", cars.getValue());
        assertEquals("My cars", cars.getSummary().toString());
        Host.tap(prefs, R.id.ivOK);
        assertEquals(0, SharedPreferencesUtils.readShowAllCars(main));
    }

    /**
     * The "by request count" option shows the server's thresholds; the day theme chosen is
     * stored and applied when the screen is left with OK.
     */
    @Test
    public void dynamicRequestsShowServerThresholdsAndThemeIsApplied() {
        FragmentActivity main = Lot.login(Lot.SHARED, Lot.VALET_PIN);
        Activity prefs = open(main);

        choose(prefs, "enable_car_request", "2");
        String expected = prefs.getString(R.string.dynamically) + " " + prefs.getString(R.string.enable_below)
                + " 3, " + prefs.getString(R.string.disable_above) + " 7";
        assertTrue(Host.waitFor(() -> expected.equals(
                String.valueOf(preference(prefs, "enable_car_request").getSummary())), 10_000));
        assertFalse(CompanyData.isCurrentEnableCarRequest());

        choose(prefs, "theme_list", "light");
        assertEquals("Day mode", preference(prefs, "theme_list").getSummary().toString());
        Host.tap(prefs, R.id.ivOK);
        assertEquals(R.style.Theme_Light, Config.THEME);
        assertEquals("light", SharedPreferencesUtils.readTheme(main));
    }

    private static Activity open(FragmentActivity main) {
        Lot.more(main, R.id.preferencesButton);
        Activity prefs = Host.next(5_000);
        assertTrue(String.valueOf(prefs), prefs instanceof ValetPreferences);
        return prefs;
    }

    private static ListPreference preference(Activity prefs, String key) {
        PreferenceFragment f = (PreferenceFragment) prefs.getFragmentManager().findFragmentById(R.id.preferences_content);
        return (ListPreference) f.findPreference(key);
    }

    /** What the list's dialog does when the user picks an entry. */
    private static void choose(Activity prefs, String key, String value) {
        ListPreference p = preference(prefs, key);
        if (p.getOnPreferenceChangeListener().onPreferenceChange(p, value)) {
            p.setValue(value);
        }
        Host.idle();
    }
}
