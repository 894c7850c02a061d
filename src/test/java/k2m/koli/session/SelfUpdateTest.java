package k2m.koli.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;

import k2m.koli.CompanyData;
import k2m.koli.EnterPinActivity;
import k2m.koli.R;
import k2m.koli.SMSValetApplication;
import k2m.koli.support.Host;
import k2m.koli.support.Session;
import k2m.koli.utils.SharedPreferencesUtils;
import k2m.koli.utils.Utils;

/**
 * Self-update: a location whose server offers a newer build (GetLocationInfo2 CurrentApp*)
 * makes the app download it after the GUID lookup; the PIN screen offers "Update now", which hands
 * the checked APK to the installer.
 */
@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest {

    private static final String UPDATE_GUID = "246813579";
    private static final String MIRROR_GUID = "135792468";

    /** The offered build is downloaded, its MD5 matches, and "Update now" installs it. */
    @Test
    public void offeredBuildIsDownloadedAndInstalledFromPinScreen() throws Exception {
        FragmentActivity pin = (FragmentActivity) Session.pinScreen(UPDATE_GUID);
        assertNotNull(pin);
        assertEquals("2.0", CompanyData.getNewestAppVersion());
        assertTrue(Host.waitFor(() -> downloadFinished(pin), 20_000));

        String apk = SharedPreferencesUtils.readNewApkFileName(pin);
        assertTrue(apk, Utils.existsApkWithName(pin, apk));
        assertEquals(CompanyData.getCurrentAppCheckSum(),
                Utils.md5(new FileInputStream(pin.getFileStreamPath(apk))));

        // the PIN screen offers it: its button when the download ended while it was open, else
        // its dialog when it opens (again)
        FragmentActivity offer = pin;
        if (pin.findViewById(R.id.btUpdateNow).getVisibility() != View.VISIBLE) {
            offer = (FragmentActivity) Host.start(new Intent(pin, EnterPinActivity.class));
        }
        Runnable updateNow = offer == pin ? () -> Host.tap(pin, R.id.btUpdateNow)
                : updateDialog(offer);

        // installs from unknown sources need the user's leave first (settings screen, request 84)
        updateNow.run();
        Intent settings = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        shadowOf(Host.app().getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(offer).receiveResult(settings, Activity.RESULT_OK, null);
        Host.idle();

        Intent install = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("k2m.koli", install.getData().getAuthority());
        assertTrue(install.getData().getPath(), install.getData().getPath().endsWith(apk));
    }

    private static Runnable updateDialog(FragmentActivity pin) {
        assertNotNull(pin.getSupportFragmentManager().findFragmentByTag("updateDialog"));
        return () -> Host.tapInDialog(pin, "updateDialog", pin.getString(R.string.update_now));
    }

    private static boolean downloadFinished(Activity screen) {
        SMSValetApplication app = (SMSValetApplication) screen.getApplication();
        return app.getDownloadAppVersionTask() != null
                && app.getDownloadAppVersionTask().getStatus() == AsyncTask.Status.FINISHED;
    }

    /**
     * A download whose MD5 is not the announced checksum is not offered: no "Update now",
     * no stored APK name, and the next PIN screen shows no update dialog.
     */
    @Test
    public void buildWithWrongChecksumIsNotOffered() {
        FragmentActivity pin = (FragmentActivity) Session.pinScreen(MIRROR_GUID);
        assertNotNull(pin);
        assertTrue(Host.waitFor(() -> downloadFinished(pin), 20_000));

        assertEquals(View.GONE, pin.findViewById(R.id.btUpdateNow).getVisibility());
        String apk = SharedPreferencesUtils.readNewApkFileName(pin);
        assertFalse(apk, Utils.existsApkWithName(pin, apk));

        FragmentActivity again = (FragmentActivity) Host.start(new Intent(pin, EnterPinActivity.class));
        assertNull(again.getSupportFragmentManager().findFragmentByTag("updateDialog"));
    }
}
