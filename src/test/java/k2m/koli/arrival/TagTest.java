package k2m.koli.arrival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import k2m.koli.CompanyData;
import k2m.koli.R;
import k2m.koli.TicketInfoFragment;
import k2m.koli.support.Host;
import k2m.koli.support.Session;

/** Starting an action by tapping a tag on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class TagTest {

    /** A ticket tag of a new ticket opens the arrival form with that ticket; one of a parked car opens the car's panel. */
    @Test
    public void ticketTagOpensArrivalOrCar() throws Exception {
        FragmentActivity main = (FragmentActivity) Session.mainScreen(CheckInTest.LANE, Session.VALET_PIN);
        assertTrue(Host.waitFor(() -> CompanyData.getCarByTicket("2201") != null, 15_000));

        tap(main, "TEZKT2241");
        assertTrue(Host.waitFor(() -> Arrival.form(main) != null, 5_000));
        assertEquals("2241", ((EditText) Arrival.form(main).findViewById(R.id.ticketEditText)).getText().toString());
        Arrival.shown(main, k2m.koli.dialog.NewArrivalDialogFragment.TAG).dismiss();
        Host.idle();

        tap(main, "TEZKT2201");
        assertTrue(Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(TicketInfoFragment.TAG) != null, 5_000));
        TicketInfoFragment panel = (TicketInfoFragment) main.getSupportFragmentManager().findFragmentByTag(TicketInfoFragment.TAG);
        assertNotNull(Host.findText(panel.getView(), main.getString(R.string.car_info_ticket, "2201")));
    }

    /** A tag holding one NFC Forum text record, held to the phone while the activity is in front (foreground dispatch). */
    static void tap(Activity activity, String text) throws Exception {
        NdefRecord record = NdefRecord.createTextRecord(Locale.ENGLISH.getLanguage(), text);
        Tag tag = (Tag) Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class)
                .invoke(null, new byte[] {1, 2, 3, 4}, new int[] {6}, new Bundle[] {new Bundle()}, 0L);
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(record)});
        java.lang.reflect.Method onNewIntent = Activity.class.getDeclaredMethod("onNewIntent", Intent.class);
        onNewIntent.setAccessible(true);
        onNewIntent.invoke(activity, intent);
        Host.idle();
    }
}
