package k2m.koli.tags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.nfc.NdefRecord;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import k2m.koli.ProgramKeyTagActivity;
import k2m.koli.ProgramKeychainActivity;
import k2m.koli.R;
import k2m.koli.dialog.KeyChainActionDialogFragment;
import k2m.koli.model.ModelKeyChain;
import k2m.koli.support.Host;

/** Programming NFC tags: blank key tags, a car's key chain. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Nfc.WritableNdef.class, Nfc.FormatableTag.class})
public class TagsTest {

    @After
    public void tearDown() {
        Tower.screensGone();
    }

    @Before
    public void setUp() {
        Nfc.reset();
    }

    /**
     * A key number typed and a blank tag held: the tag gets "TEZKT" + number and is locked;
     * the next blank tag waits for the next Program.
     */
    @Test
    public void programKeyTagWritesTheNumberToABlankTag() {
        FragmentActivity main = Tower.valet();
        Activity screen = Tower.utility(main, R.id.btProgramKeyTags);
        assertTrue(screen instanceof ProgramKeyTagActivity);
        EditText number = screen.findViewById(R.id.etKeyTag);
        number.setText("4711");
        Host.tap(screen, R.id.btProgram);
        Nfc.tap(screen, null);

        assertEquals(Host.lastToast(), 1, Nfc.written.size());
        NdefRecord record = Nfc.written.get(0).getRecords()[0];
        assertEquals(NdefRecord.TNF_WELL_KNOWN, record.getTnf());
        assertEquals("TEZKT4711", Nfc.textOf(record));
        assertTrue(Nfc.lockedReadOnly);
        assertEquals(screen.getString(R.string.tag_update_success), Host.lastToast());
        assertEquals("", number.getText().toString());

        // a blank tag held without pressing Program again is left as it is
        Nfc.tap(screen, null);
        assertEquals(1, Nfc.written.size());
    }

    /** A short number is refused before any tag; a tag that already holds data is not overwritten. */
    @Test
    public void programKeyTagRefusesShortNumbersAndUsedTags() {
        FragmentActivity screen = (FragmentActivity) Tower.utility(Tower.valet(), R.id.btProgramKeyTags);
        EditText number = screen.findViewById(R.id.etKeyTag);
        number.setText("47");
        Host.tap(screen, R.id.btProgram);
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("CustomDialogFragment"));

        number.setText("4712");
        Host.tap(screen, R.id.btProgram);
        Nfc.tap(screen, Nfc.text("TEZKT1001"));
        assertEquals(0, Nfc.written.size());
        assertEquals(screen.getString(R.string.tag_not_writable), Host.lastToast());
    }

    /**
     * The car panel's "program key chain", the action dialog's read button, then a key chain
     * held on the programming screen: the chain gets the car's tag, VIP and custom text, encoded.
     */
    @Test
    public void programKeyChainWritesTheCarAndItsVip() throws Exception {
        FragmentActivity main = Tower.valet();
        Tower.tapPanelButton(main, "2601", R.string.program_key_chain);
        assertTrue(Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("CustomDialogFragment") == null, 5_000));
        Tower.tapInDialog(main, KeyChainActionDialogFragment.TAG, R.id.btReadKeyChain);
        Activity screen = Host.next(5_000);
        assertTrue(screen instanceof ProgramKeychainActivity);
        EditText name = screen.findViewById(R.id.etName);
        assertTrue(Host.waitFor(() -> "Ortiz".equalsIgnoreCase(name.getText().toString()), 10_000));
        ((EditText) screen.findViewById(R.id.etCustom)).setText("GATE B");

        Host.tap(screen, R.id.btProgramKeychain);
        Nfc.tap(screen, Nfc.text("TEZKT2601"));
        assertEquals(0, Nfc.written.size());
        assertEquals(screen.getString(R.string.incorrect_keychain_keytag), Host.lastToast());

        Nfc.tap(screen, Nfc.text("TEZKC2601"));
        assertEquals(1, Nfc.written.size());
        NdefRecord record = Nfc.written.get(0).getRecords()[0];
        byte[] payload = record.getPayload();
        assertEquals("TEZKC", new String(payload, 3, 5, "UTF-8"));
        ModelKeyChain chain = ModelKeyChain.parseEncodedBytes(Arrays.copyOfRange(payload, 8, payload.length), record.getId()[0]);
        assertEquals(262000001L, chain.getNfcTag());
        assertEquals("+1.2015550102", chain.getPhone());
        assertTrue("Ortiz".equalsIgnoreCase(chain.getName()));
        assertEquals("TW 1001", chain.getPlate());
        assertEquals("GATE B", chain.getCustom());
        assertEquals(screen.getString(R.string.keychain_updated_successfully), Host.lastToast());
        assertTrue(screen.isFinishing());
    }

    /** A car whose sticker the server does not know cannot have its key chain programmed. */
    @Test
    public void programKeyChainNeedsTheCarsVipOnTheServer() {
        FragmentActivity main = Tower.valet();
        Tower.tapPanelButton(main, "2602", R.string.program_key_chain);
        assertTrue(Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("CustomDialogFragment") == null, 5_000));
        Tower.tapInDialog(main, KeyChainActionDialogFragment.TAG, R.id.btReadKeyChain);
        FragmentActivity screen = (FragmentActivity) Host.next(5_000);
        assertTrue(Host.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("AlertPaper") != null, 10_000));
        assertFalse(screen.findViewById(R.id.btProgramKeychain).isEnabled());
    }
}
