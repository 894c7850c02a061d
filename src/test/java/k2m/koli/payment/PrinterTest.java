package k2m.koli.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import k2m.koli.CompanyData;
import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.support.Host;
import k2m.koli.utils.SharedPreferencesUtils;

/** Connecting the Bluetooth receipt printer from the printer icon of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PrinterTest {

    private static final String PRINTER_MAC = "00:11:22:33:44:55";

    /**
     * With only a headset paired the tap finds no printer; once the HHW printer is paired the tap
     * connects to it, lights the icon and remembers it; the "Connecting…" dialog closes each time.
     */
    @Test
    public void iconConnectsToThePairedPrinter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        Set<BluetoothDevice> paired = new HashSet<>();
        paired.add(device(adapter, "AA:BB:CC:00:11:22", "Headset"));
        shadowOf(adapter).setBondedDevices(paired);
        // Printer on in the preferences, as MyPreferenceFragment stores the choice.
        Host.app().getSharedPreferences(SharedPreferencesUtils.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().putInt(SharedPreferencesUtils.KEY_PRINTER_STATUS, 1).commit();

        MainScreenActivity main = Pay.mainScreen();
        View icon = main.findViewById(R.id.printerImageView);
        assertEquals(View.VISIBLE, icon.getVisibility());
        Host.tap(main, R.id.printerImageView);
        assertTrue(Host.waitFor(() -> CompanyData.getPrinter().status == 102, 5_000));
        assertFalse(icon.isSelected());
        // the "Connecting…" dialog closes on failure as on connect
        assertNull(Host.dialogWith(main, main.getString(R.string.connecting)));

        paired.add(device(adapter, PRINTER_MAC, "HHW-UB-58"));
        shadowOf(adapter).setBondedDevices(paired);
        Host.tap(main, R.id.printerImageView);
        assertTrue(Host.waitFor(() -> CompanyData.getPrinter().status == 101, 10_000));
        assertTrue(icon.isSelected());
        assertNull(Host.dialogWith(main, main.getString(R.string.connecting)));
        assertEquals(PRINTER_MAC, SharedPreferencesUtils.readLastPrinterMac(main));
    }

    private static BluetoothDevice device(BluetoothAdapter adapter, String mac, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }
}
